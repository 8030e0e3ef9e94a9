/*
 * Waits a given delay, launches an executable with one action argument and shares this console
 * with it, then exits after at most five seconds.
 */
package com.galvovex.cloudplatform.client.common.util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 重启客户端
 */
public class RestartClient {

	public static void main(String[] args) throws InterruptedException, IOException {
		// Arguments come in the order action, delay in milliseconds, executable path.
		String action = args[0];
		long delay = Long.parseLong(args[1]);
		String exePath = args[2];
		Thread.sleep(delay);         //delay毫秒后执行命令
		
		// The path needs a parent directory, which becomes the working directory.
		ProcessBuilder pb = new ProcessBuilder(exePath, action).directory(new File(exePath).getParentFile().getAbsoluteFile());
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		Process process = pb.start();
		// A child still running after the timeout is left running when this process exits.
		process.waitFor(5, TimeUnit.SECONDS);
		System.exit(0);
	}
}
