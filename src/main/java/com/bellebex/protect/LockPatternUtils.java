package com.bellebex.protect;

import java.util.List;

public class LockPatternUtils {

	/** One character per cell, in drawing order: '1'..'9' = '1' + row * 3 + column. */
	public static String patternToStringSave(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pattern.size());
		for (LockPatternView.Cell c : pattern) {
			sb.append((char) ('1' + c.row * 3 + c.column));
		}
		return sb.toString();
	}
}
