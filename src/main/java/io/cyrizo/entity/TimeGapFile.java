/*
 * Pairs a file name with the time gaps found in it; the list is stored as given, not copied.
 */
package io.cyrizo.entity;

import java.util.List;

public class TimeGapFile {

  private String fileName;
  private List<TimeGapLogLine> gaps;

  public TimeGapFile(String fileName, List<TimeGapLogLine> gaps) {
    this.fileName = fileName;
    this.gaps = gaps;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public List<TimeGapLogLine> getGaps() {
    return gaps;
  }

  public void setGaps(List<TimeGapLogLine> gaps) {
    this.gaps = gaps;
  }
}
