/*
 * A package-level MException that carries a return code, optionally with a message.
 */
package com.ibm.itx.dtx.m4excel;

import com.ibm.websphere.dtx.dtxpi.MException;

class M4ExcelException
extends MException {

public M4ExcelException(int rc)
{
    super(rc);
}

public M4ExcelException(int rc,String msg)
{
    super(rc,msg);
}
}
