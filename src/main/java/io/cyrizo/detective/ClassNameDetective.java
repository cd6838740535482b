package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClassNameDetective {
	private static final Logger s_logger = LogManager.getLogger(ClassNameDetective.class);
	public static final String TWO_DOTS = "..";

	/**
	 * Accepts text with at least one dot and no "..", built only from letters, digits, '_', '$',
	 * '.' and '#', and not starting with a digit. Text of the form "class method" is also
	 * accepted. Null, empty text and any exception give FALSE.
	 */
	public static Boolean doDetect(String input) {	
		Boolean answer = Boolean.FALSE;
		try {
			if(!StringUtil.isValid(input)) {
				return Boolean.FALSE;
			}
			char firstChar = input.charAt(0); 
			// if the first char is digit, then it cannot be a class name
			if(Character.isDigit(firstChar)) {
				return Boolean.FALSE;
			}
			// The loop checks every character, including the last, against the allowed set.
			int length = input.length();
			for(int i = 0; i < length; ++i ) {
				char c = input.charAt(i);
				// check if it consists of two words with space
				if(c == ' ') {
					// Splits at the first space. If the halves are not a class name plus a method
					// name, the space itself then fails the character check below and FALSE is
					// returned.
					String firstWord = input.substring(0, i);
					String secondWord = input.substring(i+1);
					if(doDetect(firstWord) && MethodNameDetective.doDetect(secondWord)) {
						return Boolean.TRUE;
					}
				}
				// it can contain only few special characters like _, ., $, #. no other special characters are allowed.
				if(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '#') {
					continue;
				}
				return Boolean.FALSE;
			}
			int first = input.indexOf('.');
			// if . is not there, then it cannot be a class name.
			if( first == -1) { 
				return Boolean.FALSE;
			}
			// if .. is there then also it cannot be. Example: d.log..2022_05_03_00_30.txt_archive.zip
			if(input.contains(TWO_DOTS)) { 
				return Boolean.FALSE;
			}
			// This check is needed, otherwise something like filename.gz is also detected like a class name. 
			// But this is not perfect, still this does not solve the problem of filename.md5.txt 
			// also detected as a class name.
			String [] parts = input.split("\\.");
			// Example: "server.log" has two all-lowercase parts and is rejected, while "com.Foo"
			// passes.
			if(parts.length == 2) {
				// two parts. check if both parts contain only lower case
				if(parts[0].matches("[a-z]+") && parts[1].matches("[a-z]+")) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		} catch (Exception exception) {
			s_logger.error("Failed to detect: " + input + ", Exception: " + ExceptionUtil.getBriefDetails(exception));
		}
		return answer;
	}
		
}
