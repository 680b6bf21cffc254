/*
 * Parses a lyrics JSON object into an immutable list of timed lines, a plain-text body, a status
 * and a source. It also decides whether those lines may drive synchronized display. parse does all
 * validation once: the kind, the offset, and that timestamps only go forward. canSync and active
 * then read only the stored result, so callers parse again whenever the JSON changes.
 */
package ru.obsaro.veyro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LyricsText {
  static final class Line {
    final String text;
    final long time;

    Line(String text, long time) {
      this.text = text;
      this.time = time;
    }
  }

  final List<Line> lines;
  final String plain;
  final String status;
  final String source;
  private final boolean timed;

  private LyricsText(List<Line> lines, String plain, String status, String source, boolean timed) {
    this.lines = Collections.unmodifiableList(lines);
    this.plain = plain;
    this.status = status;
    this.source = source;
    this.timed = timed;
  }

  /**
   * Yields the field only when it is a JSON string; other types and the literal "null" (any case,
   * surrounding spaces ignored) become "", so callers never see a null.
   */
  static String text(JSONObject value, String name) {
    Object item = value.opt(name);
    if (!(item instanceof String)) return "";
    String result = (String) item;
    return result.trim().equalsIgnoreCase("null") ? "" : result;
  }

  /**
   * Accepts only whole, finite numbers from 0 to 86,400,000: 1500.0 gives 1500, while 1500.5, -1
   * or NaN give null.
   */
  private static Long milliseconds(Object value) {
    if (!(value instanceof Number)) return null;
    double result = ((Number) value).doubleValue();
    if (!Double.isFinite(result) || result < 0 || result > 86_400_000 || result != Math.floor(result)) return null;
    return (long) result;
  }

  static LyricsText parse(JSONObject data) {
    String kind = text(data, "kind");
    if (!Arrays.asList("none", "plain", "synced", "word").contains(kind))
      throw new IllegalArgumentException("Invalid lyrics kind");
    ArrayList<Line> parsed = new ArrayList<>();
    JSONArray rows = data.optJSONArray("lines");
    boolean valid = rows != null && rows.length() > 0;
    long previous = -1;
    long offset = data.optLong("offset_ms", 0);
    // An offset outside ±15 seconds is discarded rather than clamped, so 20000 becomes 0, not
    // 15000.
    if (offset < -15_000 || offset > 15_000) offset = 0;
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row == null) {
        valid = false;
        continue;
      }
      Long time = milliseconds(row.opt("t"));
      // A missing or backward timestamp keeps the line (time -1) but marks the whole set untimed;
      // the offset is added after the order check and floored at 0, e.g. t=2000 with offset -3000
      // stores 0.
      if (time == null || time < previous) valid = false;
      if (time != null) previous = time;
      parsed.add(
          new Line(text(row, "text"), time == null ? -1 : Math.max(0, time + offset)));
    }
    String plain = text(data, "plain");
    // With no usable plain field, the line texts are joined with newlines, so a document with only
    // timed lines still has a plain view.
    if (plain.trim().isEmpty()) {
      StringBuilder value = new StringBuilder();
      for (Line row : parsed) {
        if (value.length() > 0) value.append('\n');
        value.append(row.text);
      }
      plain = value.toString();
    }
    String source = text(data, "source");
    String status =
        "none".equals(kind)
            ? ("instrumental".equals(source) ? "instrumental" : "not_found")
            : (!plain.trim().isEmpty() ? "found" : "not_found");
    // Timing counts only for synced or word kinds that were found and whose every row had a valid,
    // non-decreasing time.
    boolean timed = valid && ("synced".equals(kind) || "word".equals(kind)) && "found".equals(status);
    return new LyricsText(parsed, plain, status, source, timed);
  }

  boolean canSync(long duration) {
    return timed
        && duration > 0
        && !lines.isEmpty()
        && lines.get(lines.size() - 1).time <= duration;
  }

  /**
   * Returns the last line whose time is at or before the position, or -1 before the first; with
   * times 0, 5000, 9000 and position 6000 the result is 1.
   */
  int active(long position) {
    int result = -1;
    for (int i = 0; i < lines.size() && lines.get(i).time <= position; i++) {
      result = i;
    }
    return result;
  }
}
