/*
 * Stand-in for the heap engine class com.eat.model.heapproblem.HeapProblem (not served anywhere): the problems found in a heap dump.
 */
package com.eat.model.heapproblem;

import java.util.ArrayList;
import java.util.List;

public class HeapProblem {

	private List<Problem> leakProblems = new ArrayList<>();
	private boolean problemDetected;

	public List<Problem> getLeakProblems() {
		return leakProblems;
	}

	public void setLeakProblems(List<Problem> leakProblems) {
		this.leakProblems = leakProblems;
	}

	public boolean isProblemDetected() {
		return problemDetected;
	}

	public void setProblemDetected(boolean problemDetected) {
		this.problemDetected = problemDetected;
	}
}

