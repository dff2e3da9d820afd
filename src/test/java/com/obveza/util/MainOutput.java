package com.obveza.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a class's main() and returns what it printed to System.out. */
public class MainOutput {
  public static String of(Class cls, String[] args) throws Exception {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      // The cast passes the array as main's single argument instead of spreading it as varargs.
      cls.getMethod("main", String[].class).invoke(null, (Object)args);
    } finally {
      // System.out is restored even when main throws.
      System.setOut(console);
    }
    return printed.toString();
  }
}
