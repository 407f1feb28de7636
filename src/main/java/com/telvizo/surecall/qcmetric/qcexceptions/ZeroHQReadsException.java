/*
 * Checked exception declaring no members; callers distinguish it only by its type.
 */
package com.telvizo.surecall.qcmetric.qcexceptions;

public class ZeroHQReadsException extends Exception{
    
}
