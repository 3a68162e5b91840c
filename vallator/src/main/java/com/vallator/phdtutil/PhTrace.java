/*
 * Provides static tracing to phlogs/trace.txt and, when enabled, to stderr. startTrace must run
 * first to open the writer; until then trace calls write nothing to the file. Every overload ends
 * in trace(String), which indents each line by the caller's stack depth and can tag it with the
 * caller's class.method:line on the left or the right, depending on s_traceLocation. reinitTrace
 * moves the current file aside to a _old copy and reopens it.
 */
package com.vallator.phdtutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhTrace {

  private static PrintWriter traceOutput;
  /**
   * Matches a percent sign followed by exactly one digit, so in %12 only %1 is replaced.
   */
  private static Pattern argPattern = Pattern.compile("%[0-9]");
  /**
   * Frames whose class name contains PhTrace count as the tracer's own and are skipped when
   * finding the caller.
   */
  private static Pattern stackPattern = Pattern.compile(".*PhTrace.*");
  /**
   * Minimum output column for the right-hand caller tag.
   */
  private static int startActualTrace = 80;
  public static final int TRACE_LOCATION_NONE = 0;
  public static final int TRACE_LOCATION_LEFT = 1;
  public static final int TRACE_LOCATION_RIGHT = 2;
  public static int s_traceLocation = TRACE_LOCATION_NONE;

  private final static boolean traceAllowed = true;
  static boolean echoToStderr = false;
  static String traceName = "unknown";
  static File traceFile;

  static public void startTrace() {
    startTrace(null);
  }

  public static String traceFileName() { return traceName; }

  /**
   * traceName is the canonical path set by startTrace, so the old copy sits beside the file as
   * trace.txt_old; any earlier copy is deleted first so the rename can succeed.
   */
  public static void reinitTrace() {
    File oldFile = new File(traceName + "_old");
    oldFile.delete();
    if (traceOutput != null) traceOutput.close();
    traceFile.renameTo(oldFile);
    try {
        traceOutput = new PrintWriter(new BufferedWriter(new FileWriter(traceFile)));
    } catch (IOException ioe) {

    }
  }


  static public void startTrace(String traceOpt) {

    if (traceOpt != null) {
      echoToStderr = true;
    }

    // A relative path, so the directory is created under the process's working directory.
    File traceFileDir = new File("phlogs");
    traceFile = new File("phlogs" + File.separator + "trace.txt");
    try {
      if (!traceFileDir.exists()) traceFileDir.mkdirs();
      traceOutput = new PrintWriter(new BufferedWriter(new FileWriter(traceFile)));
      traceName = traceFile.getCanonicalPath();
    } catch (IOException e) {
      System.out.println("Error in startTrace: " + e);
      traceOutput = null;
    }
    trace("Trace started");

    // Roll the trace file daily, starting just after midnight
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 1);
    calendar.set(Calendar.SECOND, 0);
    Date time = calendar.getTime();
    Timer timer = new Timer();
    // 24 × 60 × 60 × 1000 = 86400000 ms, one run per day from the computed start time.
    timer.schedule(new TraceHandlerTask(), time, 86400000L);
  }

  public static boolean echoToStderr() { return echoToStderr; }

  public static void trace(Exception e, String message) {
    trace(message);
    trace(e.toString());

    if (echoToStderr) e.printStackTrace();
    if (traceOutput != null) e.printStackTrace(traceOutput);
  }

  public static void trace(Exception e) {

    trace(e.toString());

    if (echoToStderr) e.printStackTrace();
    if (traceOutput != null) e.printStackTrace(traceOutput);
  }



  // Each "%n" placeholder in the format is replaced in turn by the next argument.
  public static void trace(String format, Object[] args) {
    // The digit in each placeholder is ignored, so placeholders are filled in order of appearance
    // and any extra ones stay as written. For example, "%2 then %1" with a, b gives "a then b".
    // quoteReplacement keeps $ and \ in arguments literal.
    StringBuffer buff = new StringBuffer();
    Matcher argMatcher = argPattern.matcher(format);

    int i = 0;
    while (argMatcher.find() && i < args.length) {
      argMatcher.appendReplacement(buff, Matcher.quoteReplacement(args[i++].toString()));
    }
    argMatcher.appendTail(buff);
    trace(buff.toString());
  }
  public static void trace(String format, Object arg1) {
    Object args[] = new Object[1];
    args[0] = arg1;
    trace(format, args);
  }
  public static void trace(String format, Object arg1, Object arg2) {
    Object args[] = new Object[2];
    args[0] = arg1;
    args[1] = arg2;
    trace(format, args);
  }
  public static void trace(String format, Object arg1, Object arg2, Object arg3) {
    Object args[] = new Object[3];
    args[0] = arg1;
    args[1] = arg2;
    args[2] = arg3;
    trace(format, args);
  }

  public static void trace(String s) {

    if (echoToStderr) System.err.println("TRACE:" + s);

    if (traceOutput != null) {
      try {
          Exception e = new Exception();

          // The number of caller frames outside PhTrace becomes the count of leading spaces, so
          // deeper calls appear further indented.
          int loc = getStackDepth(e);

          for (int i = loc; i > 0; i--) {
            traceOutput.write(' ');
          }

          if (s_traceLocation == TRACE_LOCATION_LEFT) {
            String topStr = getTopOfStack(e);
            traceOutput.write(topStr);
            loc += topStr.length();
            traceOutput.write(' '); loc++;
          }

          traceOutput.write(s);
          loc += s.length();

          // The caller tag is padded out to column 80 and then to the next multiple of 10. A line
          // ending at column 45 puts the tag at 80; one ending at 83 puts it at 90.
          if (s_traceLocation == TRACE_LOCATION_RIGHT) {
            for (;loc < startActualTrace; loc++) {
              traceOutput.write(' ');
            }

            for (;loc%10 != 0; loc++) {
              traceOutput.write(' ');
            }

            String topStr = getTopOfStack(e);
            traceOutput.write(topStr);
            loc += topStr.length();
          }

          traceOutput.println();
          traceOutput.flush();
      } catch (Exception e) {
          System.out.println("Error in trace: " + e);
      }
    }
  }

  public static void trace(Object o) {
    trace(o.toString());
  }

  /**
   * Returns total frames minus the leading PhTrace frames; for example, 10 frames with 2 in
   * PhTrace give 8.
   */
  static int getStackDepth(Exception e) {
    StackTraceElement eles[] = e.getStackTrace();

    int i;

    for (i = 0; i < eles.length; i++) {
      Matcher stackMatcher = stackPattern.matcher(eles[i].getClassName());
      if (!stackMatcher.matches()) {
        break;
      }
    }

    return eles.length - i;
  }

  /**
   * Takes the first frame outside PhTrace and cuts its class name after phemister. when that text
   * occurs, giving Class.method:line.
   */
  static String getTopOfStack(Exception e) {
    StackTraceElement eles[] = e.getStackTrace();

    int eleIndex = 0;

    for (eleIndex = 0; eleIndex < eles.length; eleIndex++) {
      Matcher stackMatcher = stackPattern.matcher(eles[eleIndex].getClassName());
      if (!stackMatcher.matches()) {
        break;
      }
    }

    StringBuffer className = new StringBuffer(eles[eleIndex].getClassName());

    String classRoot = "phemister.";
    int offset = className.indexOf(classRoot);
    if (offset >= 0) {
      offset += classRoot.length();
    } else {
      offset = 0;
    }
    return className.substring(offset) +
           "." + eles[eleIndex].getMethodName() +
           ":" + eles[eleIndex].getLineNumber();
  }
}
