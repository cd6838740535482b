/*
 * Top-level settings object grouping the capture rule set and the highlight rule set; both stay
 * null until set.
 */
package io.cyrizo.entity.rule;

public class LogErrorSettings
{
	private Capture360Data capture360Data;
	private HighlightLogLine highlightLogLine;
	
	public Capture360Data getCapture360Data() {
		return capture360Data;
	}

	public void setCapture360Data(Capture360Data capture360Data) {
		this.capture360Data = capture360Data;
	}

	public HighlightLogLine getHighlightLogLine() {
		return highlightLogLine;
	}

	public void setHighlightLogLine(HighlightLogLine highlightLogLine) {
		this.highlightLogLine = highlightLogLine;
	}
}
