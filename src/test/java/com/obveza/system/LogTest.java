/*
 * Writes through Log and DefaultLog into a temporary folder and reads the files back as text. It
 * checks the dated file name, the masking of card-like digit runs, level filtering, and writes
 * that reach a parent log. Two Log objects on one file, size rollover with a backup limit, the
 * main methods of Log and DefaultLog, and channel lookup by name prefix are covered too.
 * DefaultLog state is static, so each test that changes it restores it in a finally block.
 */
package com.obveza.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obveza.util.DateFormatter;
import com.obveza.util.MainOutput;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(String file) throws Exception {
    return new String(Files.readAllBytes(new File(file).toPath()));
  }

  @Test
  public void writesDatedFileAndMasksCardNumbers() throws Exception {
    File base = new File(tmp.getRoot(), "app.log");
    Log log = new Log(base.getPath());
    // The 16-digit number is printed at trace level; the file must keep only a masked form of it.
    log.println("paid with 4111 1111 1111 1111 today");

    // The real file name gets "log_" plus the date as a prefix, and lands next to the base name.
    File daily = new File(tmp.getRoot(), "log_" + DateFormatter.YYMD(new Date()) + "_app.log");
    assertEquals(daily.getCanonicalPath(), log.getActualFileName());
    String text = read(log.getActualFileName());
    // The 16 digits become 6 digits, 7 dots and 3 digits, so the length stays 16 while the spaces
    // go.
    assertTrue(text, text.contains("TRACE : paid with 411111.......111 today"));
    assertFalse(text.contains("1111 1111"));
  }

  @Test
  public void levelsMasksParentsAndSharedFiles() throws Exception {
    File parentFile = new File(tmp.getRoot(), "parent.log");
    // The parent gets its own file; the child's "opened" message is expected there.
    Log parent = new Log(parentFile.getPath(), Log.ALL_MESSAGES, Log.SIZE_ROLLOVER, false, null);
    String file = new File(tmp.getRoot(), "child.log").getPath();
    Log log = new Log(file, Log.ALL_MESSAGES, Log.SIZE_ROLLOVER, false, parent);

    // At WARN, the trace and info lines below are dropped, while the warning and the error with
    // its exception are written.
    log.setLevel(Log.LEVEL_WARN);
    log.println("hidden trace");
    log.logInfo("hidden info");
    log.logWarn("shown warning");
    log.logError("shown error", new IllegalStateException("boom"));
    assertFalse(log.isLogLevelEnabled(Log.INFO));

    // A second Log on the same file writes through the first one
    Log same = new Log(file, Log.ALL_MESSAGES, Log.SIZE_ROLLOVER, false, null);
    same.logWarn("through the wrapper");
    // The first one, given its own file again, still writes it itself
    log.setFileName(file);
    log.logWarn("after the same name again");

    // Every message from the three writers must reach the one file in the order of this test.
    String text = read(file);
    assertFalse(text.contains("hidden"));
    assertTrue(text.contains("WARN  : shown warning"));
    assertTrue(text.contains("*** EXCEPTION *** : boom"));
    assertTrue(text.contains("WARN  : through the wrapper"));
    assertTrue(text.contains("WARN  : after the same name again"));
    // (not the whole path: the temporary folder's digits may look like a card number)
    assertTrue(read(parentFile.getPath()).contains("child.log opened."));
  }

  /**
   * Matches backup names such as "log_<stamp>_roll.log", so other files in the folder are not
   * counted.
   */
  private static File[] backups(File dir, final String name) {
    return dir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String file) {
        return file.startsWith("log_") && file.endsWith("_" + name);
      }
    });
  }

  private static void rollOver(File base, File dir) throws Exception {
    Log log = new Log(base.getPath(), Log.ALL_MESSAGES, Log.SIZE_ROLLOVER, false, null);
    // Each message is longer than 100 bytes, so nearly every println passes the limit and causes a
    // rollover.
    log.setMaxLogSize(100);
    log.setMaxBackups(2);

    // Moves the file's time back by a decreasing number of days, so each rollover gets a different
    // timestamp and its own backup name.
    long day = 24L * 3600 * 1000;
    for (int i = 0; i < 6; i++) {
      log.println("a message long enough to pass the maximum log size of one hundred bytes " + i);
      // Backups are named after the file's time, so give each its own second
      base.setLastModified(System.currentTimeMillis() - (10 - i) * day);
    }
    // This lands in a fresh file after the last rollover, so the base file must contain it.
    log.println("last");

    assertTrue(backups(dir, base.getName()).length > 0);
    // Six rollovers were caused but at most two backups may remain; older ones must be deleted.
    assertTrue(backups(dir, base.getName()).length <= log.getMaxBackups());
    assertTrue(read(base.getPath()).contains("last"));
  }

  @Test
  public void sizeRolloverKeepsBoundedBackups() throws Exception {
    rollOver(new File(tmp.getRoot(), "roll.log"), tmp.getRoot());

    // A name without a directory: the backups are in the working directory
    File base = new File("roll-" + Long.toHexString(System.nanoTime()) + ".log");
    // The absolute parent of a bare name is the working directory, where the backups then appear
    // and must be deleted.
    File dir = base.getAbsoluteFile().getParentFile();
    try {
      rollOver(base, dir);
    } finally {
      File[] backups = backups(dir, base.getName());
      for (int i = 0; i < backups.length; i++) backups[i].delete();
      base.delete();
    }
  }

  @Test
  public void mainsWriteTheirFilesAndEcho() throws Exception {
    String first = new File(tmp.getRoot(), "first.log").getPath();
    String second = new File(tmp.getRoot(), "second.log").getPath();
    // Log's main is given two file names; its echoed trace line shows up in the printed output.
    String printed = MainOutput.of(Log.class, new String[] { first, second });
    assertTrue(printed, printed.contains("TRACE : Creating daily log..."));
    // A new Log on the same base name finds the dated file name the main just wrote.
    String text = read(new Log(second).getActualFileName());
    assertTrue(text, text.contains("First log is ") && text.contains("_first.log"));

    Log previous = DefaultLog.getDefaultLog();
    String file = new File(tmp.getRoot(), "default.log").getPath();
    try {
      MainOutput.of(DefaultLog.class, new String[] { file });
    } finally {
      // Restoring the previous default and clearing the cache keeps the main's settings from
      // reaching later tests.
      DefaultLog.setDefaultLog(previous);
      DefaultLog.clearChannelCache();
    }
    text = read(new Log(file).getActualFileName());
    assertTrue(text, text.contains("Hello again!") && text.contains("Hello for the third time!"));
  }

  @Test
  public void channelsResolveToNearestDeclaredParent() {
    // A null file name is passed; this Log is only compared by identity and never written to.
    Log declared = new Log(null, Log.ALL_MESSAGES, Log.DEFAULT_ROLLOVER, false, null);
    DefaultLog.setChannel("com.example.alpha", declared);
    DefaultLog.setChannel("com.obveza.core.system", declared);
    // Clears any lookup cached before these channels were declared, which could otherwise shadow
    // them.
    DefaultLog.clearChannelCache();
    try {
      assertSame(declared, DefaultLog.getChannel("com.example.alpha.beta.Gamma"));
      // com.obveza.system classes log on com.obveza.core.system channels
      assertSame(declared, DefaultLog.getChannel(LogTest.class));
      // With no declared prefix, the lookup falls back to the default log.
      assertSame(DefaultLog.getDefaultLog(), DefaultLog.getChannel("com.example.other.Gamma"));
    } finally {
      DefaultLog.removeChannel("com.example.alpha");
      DefaultLog.removeChannel("com.obveza.core.system");
      DefaultLog.clearChannelCache();
    }
  }
}
