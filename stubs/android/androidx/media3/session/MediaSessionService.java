/*
 * Stand-in for media3 (androidx.media3.session.MediaSessionService; not served by any reachable
 * registry): a service that hands its session to controllers. A created service registers itself
 * in this process, and a MediaController connects to it there. When it is not running, the
 * controller creates it as Android would on binding: the class named in the token is instantiated,
 * attached to the application and given onCreate.
 */
package androidx.media3.session;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class MediaSessionService extends Service {
    private static final Map<String, MediaSessionService> running = new HashMap<>();

    @Override public void onCreate() {
        super.onCreate();
        synchronized (running) {
            running.put(getClass().getName(), this);
        }
    }

    @Override public void onDestroy() {
        synchronized (running) {
            running.remove(getClass().getName(), this);
        }
        super.onDestroy();
    }

    /** Controllers reach the session through the registry, not through a binder. */
    @Override public IBinder onBind(Intent intent) { return null; }

    /** Returns the session for this controller, or null to refuse it. */
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /** The running service of this class for this application, created when there is none. */
    static MediaSessionService obtain(Context context, String className) throws ReflectiveOperationException {
        Context app = context.getApplicationContext();
        synchronized (running) {
            MediaSessionService service = running.get(className);
            // A service left over from an earlier application (an earlier test) is not reused.
            if (service != null && service.getApplicationContext() == app) return service;
            running.remove(className);
        }
        MediaSessionService service = (MediaSessionService) Class.forName(className, true, app.getClassLoader())
                .getDeclaredConstructor().newInstance();
        attach(service, app, className);
        service.onCreate();
        return service;
    }

    /** Service.attach as the system calls it; without it, only the base context is set. */
    private static void attach(Service service, Context app, String className) throws ReflectiveOperationException {
        Context base = app instanceof ContextWrapper && ((ContextWrapper) app).getBaseContext() != null
                ? ((ContextWrapper) app).getBaseContext() : app;
        try {
            for (Method method : Service.class.getDeclaredMethods()) {
                if (!method.getName().equals("attach") || method.getParameterCount() != 6) continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[6];
                for (int i = 0; i < 6; i++) {
                    if (types[i] == Context.class) args[i] = base;
                    else if (types[i] == String.class) args[i] = className;
                    else if (types[i] == Application.class) args[i] = app instanceof Application ? app : null;
                    else if (types[i].getName().equals("android.app.ActivityThread")) args[i] = hidden("android.app.ActivityThread", "currentActivityThread");
                    else if (types[i] == Object.class) args[i] = hidden("android.app.ActivityManager", "getService");
                }
                method.setAccessible(true);
                method.invoke(service, args);
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Falls through to setting the base context alone.
        }
        Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attachBaseContext.setAccessible(true);
        attachBaseContext.invoke(service, base);
    }

    private static Object hidden(String className, String staticMethod) {
        try {
            return Class.forName(className).getMethod(staticMethod).invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
