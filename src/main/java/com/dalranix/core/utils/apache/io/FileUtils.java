package com.dalranix.core.utils.apache.io;

import java.io.File;
import java.io.IOException;

/**
 * The library's file helpers, handed on to Apache commons-io.
 */
public class FileUtils {
	public static byte[] readFileToByteArray(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToByteArray(file);
	}
}
