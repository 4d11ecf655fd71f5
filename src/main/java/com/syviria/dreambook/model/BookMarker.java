/*
 * Holds one marker record: an int ID, a book GUID, a marker id, and two string and two int
 * extension slots, each with a plain getter and setter.
 */
package com.syviria.dreambook.model;

public class BookMarker {
	private int ID;
	private String GUID = null;
	private String MarkerID = null;
	private String ExtStr1 = null;
	private String ExtStr2 = null;
	private int ExtInt1 = 0;
	private int ExtInt2 = 0;
	
	public int getExtInt1()
	{
		return ExtInt1;
	}
	
	public int getExtInt2()
	{
		return ExtInt2;
	}
	
	public String getExtStr1()
	{
		return ExtStr1;
	}
	
	public String getExtStr2()
	{
		return ExtStr2;
	}
	
	public String getGUID()
	{
		return GUID;
	}
	
	public int getID()
	{
		return ID;
	}
	
	public String getMarkerID()
	{
		return MarkerID;
	}
	
	public void setExtInt1(int extInt1)
	{
		ExtInt1 = extInt1;
	}
	
	public void setExtInt2(int extInt2)
	{
		ExtInt2 = extInt2;
	}
	
	public void setExtStr1(String extStr1)
	{
		ExtStr1 = extStr1;
	}
	
	public void setExtStr2(String extStr2)
	{
		ExtStr2 = extStr2;
	}
	
	public void setGUID(String gUID)
	{
		GUID = gUID;
	}
	
	public void setID(int iD)
	{
		ID = iD;
	}
	
	public void setMarkerID(String markerID)
	{
		MarkerID = markerID;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("ID:").append(ID).append("|");
		sb.append("GUID:").append(GUID).append("|");
		sb.append("MarkerID:").append(MarkerID);
		return sb.toString();
	}
}
