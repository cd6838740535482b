/*
 * Base log-line record that packs its highlight and timestamp into primitives: the highlight as a
 * byte ordinal and the timestamp as epoch milliseconds, with -1 meaning absent for both.
 * Timestamps are converted through the system default zone read once at class load, so stored
 * values depend on that zone. Equality uses only id, highlight code and epoch milliseconds.
 */
package io.cyrizo.entity;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;

public class LogLine {
  protected long llId;
  protected byte highlightCode = -1;
  protected long epochMillis = -1;

  protected static final ZoneId DEFAULT_ZONE = ZoneId.systemDefault();

  public Highlight getHighlight() {
    // A negative code means no highlight; otherwise the code indexes Highlight.values(), so it
    // must be a valid ordinal.
    return highlightCode < 0 ? null : Highlight.values()[highlightCode];
  }

  public void setHighlight(Highlight highlight) {
    this.highlightCode = highlight == null ? -1 : (byte) highlight.ordinal();
  }

  public LocalDateTime getTimeStamp() {
    return epochMillis < 0 ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), DEFAULT_ZONE);
  }

  public void setTimeStamp(LocalDateTime timeStamp) {
    if (timeStamp == null) {
      epochMillis = -1;
    } else {
      // toEpochMilli truncates, so sub-millisecond parts of the given time are lost when read
      // back.
      epochMillis = timeStamp.atZone(DEFAULT_ZONE).toInstant().toEpochMilli();
    }
  }

  @Override
  public int hashCode() {
    // Only these three fields count; together with the getClass check in equals, a subclass
    // instance never equals a plain LogLine.
    return Objects.hash(epochMillis, highlightCode, llId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LogLine other = (LogLine) obj;
    return epochMillis == other.epochMillis && highlightCode == other.highlightCode && llId == other.llId;
  }
}
