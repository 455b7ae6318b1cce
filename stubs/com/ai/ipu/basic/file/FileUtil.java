/* 替代品：ipu-basic 的 FileUtil（厂商包不可得），只含读写文本文件。 */
package com.ai.ipu.basic.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	private FileUtil() {
	}

	public static void writeFile(String content, String file, boolean append) throws Exception {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(file), append), StandardCharsets.UTF_8)) {
			writer.write(content);
		}
	}

	public static String readFile(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}
}
