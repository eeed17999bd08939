/*
 * Helpers over Process: checking for completion without blocking, and ending a process that may
 * never have started.
 */
package com.ffmpeg.util;

public class ProcessUtils
{
  // A process has completed once it has an exit value.
  public static boolean isCompleted(Process process)
  {
    try
    {
      // exitValue throws IllegalThreadStateException while the process still runs, so reaching the
      // next line means it has exited.
      process.exitValue();
      return true;
    }
    catch (IllegalThreadStateException e)
    {
      return false;
    }
  }

  // The process is null when it could not be started.
  public static void destroyProcess(Process process)
  {
    if (process != null)
    {
      process.destroy();
    }
  }
}
