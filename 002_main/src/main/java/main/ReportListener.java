/*
 * Contract for objects that receive a report's type and message text.
 */
package main;

public interface ReportListener {
    public void report (YaDiV.ReportType type, String msg);
}
