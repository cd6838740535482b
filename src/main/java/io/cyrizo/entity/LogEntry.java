/*
 * Turns a line of text into a term-count vector over a vocabulary that maps tokens to indexes. The
 * content is split on runs of whitespace, and each token found in the vocabulary adds one at its
 * index; other tokens are ignored.
 */
package io.cyrizo.entity;

import java.util.Map;

public class LogEntry {

  private double[] points;
  private String content;

  public LogEntry(String content, Map<String, Integer> vocabulary) {
    this.content = content;
    // Every index in the vocabulary must be below its size; null or empty content leaves an
    // all-zero vector.
    points = new double[vocabulary.size()];
    if (content == null || content.length() <= 0) {
      return;
    }
    // Example: "a b a" with vocabulary {a:0, b:1} gives [2.0, 1.0].
    String[] tokens = content.split("\\s+");
    for (String token : tokens) {
      Integer index = vocabulary.get(token);
      if (index != null) {
        // 1 because it is an occurrence
        points[index] = points[index] + 1;
      }
    }
  }

  public double[] getPoint() {
    return points;
  }

  public String getContent() {
    return content;
  }

}
