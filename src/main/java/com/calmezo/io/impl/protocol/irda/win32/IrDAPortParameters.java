/*
 * Holds the three names and the client flag that IrDAPort.open passes to native code. The
 * no-argument and service-name constructors fill in the IrDA:IrCOMM class name and the
 * "Parameters" attribute. Both of them make client mode the default.
 */
package com.calmezo.io.impl.protocol.irda.win32;

public class IrDAPortParameters
{
private String className;
private String attribName;
private String serviceName;
private boolean isClient;

public IrDAPortParameters()
{
	this("IrDA:IrCOMM", "Parameters", "IrDA:IrCOMM", true);
}

public IrDAPortParameters(String serviceName)
{
	this("IrDA:IrCOMM", "Parameters", serviceName, true);
}

/**
 * The factory passes each IAS name as both class and service name, with the attribute
 * IrDA:TinyTP:LsapSel.
 */
public IrDAPortParameters(String className, String attribName, String serviceName, boolean isClient)
{
	this.className   = className;
	this.attribName  = attribName;
	this.serviceName = serviceName;
	this.isClient    = isClient;
}
	
public void setClassName(String className)
{
	this.className = className;
}

public String getClassName()
{
	return className;
}

public void setAttribName(String attribName)
{
	this.attribName = attribName;
}

public String getAttribName()
{
	return attribName;
}

public void setServiceName(String serviceName)
{
	this.serviceName = serviceName;
}

public String getServiceName()
{
	return serviceName;
}

public void setIsClient(boolean isClient)
{
	this.isClient = isClient;
}

public boolean getIsClient()
{
	return isClient;
}
}
