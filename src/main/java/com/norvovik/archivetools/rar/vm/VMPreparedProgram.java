/*
 * Holds the state of one prepared VM program: an instruction list, an optional filter list, global
 * and static data blocks, a seven-entry register array and a data buffer. Every getter returns the
 * live object, so callers change the program's state in place.
 */
package com.norvovik.archivetools.rar.vm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VMPreparedProgram
{
    private List instructions = new ArrayList();
    /**
     * Stays null until setFilters is called.
     */
    private List filters = null;
    private final ProgramData globalData = new ProgramData();
    /**
     * Unlike globalData, this block can be swapped through setStaticData.
     */
    private ProgramData staticData = new ProgramData();
    /**
     * Fixed at seven entries; getRegisters hands out this same array.
     */
    private int[] registers = new int[7];
    private ByteBuffer data;
    
    public ProgramData getGlobalData()
    {
        return this.globalData;
    }
    
    public List getFilters()
    {
        return this.filters;
    }
    
    public void setFilters(final List filters) {
        this.filters = filters;
    }
    
    public List getInstructions()
    {
        return this.instructions;
    }
    
    public ByteBuffer getData()
    {
        return this.data;
    }
    
    public void setData(final ByteBuffer data) {
        this.data = data;
    }
    
    public int[] getRegisters()
    {
        return this.registers;
    }
    
    public ProgramData getStaticData()
    {
        return this.staticData;
    }
    
    public void setStaticData(final ProgramData staticData) {
        this.staticData = staticData;
    }
}
