/*
 * Stand-in for media3 (androidx.media3.session.SessionCommands; not served by any reachable
 * registry): the custom commands a session accepts from a controller.
 */
package androidx.media3.session;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds only custom commands, in the order added; media3's SessionCommands also holds predefined
 * session command codes.
 */
public final class SessionCommands {
    private final Set<SessionCommand> commands;

    private SessionCommands(Set<SessionCommand> commands) { this.commands = Collections.unmodifiableSet(commands); }

    public boolean contains(SessionCommand command) { return commands.contains(command); }

    public Builder buildUpon() { return new Builder(commands); }

    public static final class Builder {
        private final Set<SessionCommand> commands = new LinkedHashSet<>();

        public Builder() {}

        private Builder(Set<SessionCommand> commands) { this.commands.addAll(commands); }

        public Builder add(SessionCommand command) { commands.add(command); return this; }

        public SessionCommands build() { return new SessionCommands(new LinkedHashSet<>(commands)); }
    }
}
