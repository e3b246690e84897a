/*
 * Mutable holder for one recorded action, which ActionReportTask sends in a report.
 */
package com.rennenia.applib.recom;

public class ActionRecord
{
	public int method;
	public String action;
	public String packageName;
	
	public ActionRecord(int method, String action, String packageName)
	{
		this.method = method;
		this.action = action;
		this.packageName = packageName;
	}
}
