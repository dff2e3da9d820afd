package com.obveza.system;

/**
*
* The LogNamer interface is used by the Log class for naming files.
*
*/
public interface LogNamer {
  /**
  * Associates this namer with the given log.
  * @param in_log the log to work off of
  */
  void openLog(Log in_log);

  /**
  * Sets the meaningful name of a file for the LogNamer instance that this call
  * is made upon.
  * @param in_name is the string containing the filename you want to use.
  */
  void setFileName(String in_name);

  /**
  * Retrieves the meaningful name of a file for the LogNamer instance that this call
  * is made upon. The file at this point may not actually exist yet, as the output
  * stream may not have been opened to actually write the file to disk yet.
  *
  * @return is the string containing the filename you want to use.
  */
  String getFileName();

  /**
  * Retrieves the name of the actual name of the file for the LogNamer instance that this call
  * is made upon. This should return the full path to the file on disk after a "write" operation.
  *
  * @return is the string containing the filename you want to use.
  */
  String getActualFileName();
}
