/*
 * Stand-in for JACOB's com.jacob.activeX.ActiveXComponent (pre-1.10 API): creates a COM object by
 * ProgID. Only "Outlook.Application" and "PocketOutlook.Application" exist here (in-memory models,
 * see com.jacob.com.OutlookModel and PocketOutlookModel); others fail with ComFailException.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;

public class ActiveXComponent extends Dispatch
{
	public ActiveXComponent(String progId)
	{
		super(progId);
	}
}
