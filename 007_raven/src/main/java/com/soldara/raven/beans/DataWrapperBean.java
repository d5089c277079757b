/*
 * Wraps one page of entries with the paging numbers a table view exchanges: an echoed request
 * number, total and filtered record counts, and page length and start offset. It also carries an
 * optional meta object, message, archived count and per-key totals. JAXB serializes it by fields
 * under the root element data, so the XML names are the field names (sEcho, iTotalRecords and so
 * on), not the getter names. The longer constructors mostly delegate to the six-argument one and
 * then set their extra fields. empty() builds a page with zero counts, a null start and an empty
 * list.
 */
package com.soldara.raven.beans;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataWrapperBean<T> {
    
	/**
	 * Echo value that the caller copies back. getEcho and setEcho expose it under a different name
	 * than the field.
	 */
	private int sEcho;

    private int iTotalRecords;

    private int iTotalDisplayRecords;

    private int iDisplayLength;

    /**
     * Boxed so the start offset can be absent; empty() passes null here.
     */
    private Integer iDisplayStart;

    private List<T> entries;
    
    private Object meta;
    
    private String message;

    /**
     * Stays 0 for every constructor that does not take it, including the no-arg one.
     */
    private int archivedEntries = 0;
	
	private Map<String,Integer> totalObjectsRecords;
	
	/**
	 * Has its own type parameter, so a caller gets a typed empty page, e.g.
	 * DataWrapperBean.<Foo>empty(echo). The list is the immutable Collections.emptyList(), so
	 * replace it with setEntries rather than adding to it.
	 */
	public final static <TEmpty> DataWrapperBean<TEmpty> empty(final int sEcho) {
		return new DataWrapperBean<TEmpty>(sEcho, 0, 0, 0, null, Collections.<TEmpty> emptyList());
	}
    

	/**
	 * Lets JAXB create an instance when reading XML. Every counter starts at 0 and every reference
	 * at null.
	 */
	public DataWrapperBean() {
	}
	
	public DataWrapperBean(final int echo, final int totalRecords, final int totalDisplayRecords, 
	                        final int displayLength, final Integer displayStart, final List<T> entries) {
        this.sEcho = echo;
        this.iTotalRecords = totalRecords;
        this.iTotalDisplayRecords = totalDisplayRecords;
        this.iDisplayStart = displayStart;
        this.entries = entries;
        this.iDisplayLength = displayLength;
    }


    /**
     * Repeats the six-argument body instead of delegating, then also sets archivedEntries.
     * totalObjectsRecords and message stay null.
     */
    public DataWrapperBean(final int echo, final int totalRecords, final int totalDisplayRecords
                           , final int displayLength, final Integer displayStart, final List<T> entries
                           , final int archivedEntries) {
        this.sEcho = echo;
        this.iTotalRecords = totalRecords;
        this.iTotalDisplayRecords = totalDisplayRecords;
        this.iDisplayStart = displayStart;
        this.entries = entries;
        this.iDisplayLength = displayLength;
        this.archivedEntries = archivedEntries;
    }

	public DataWrapperBean(final int echo, final int totalRecords, final int totalDisplayRecords
			, final int displayLength, final Integer displayStart, final List<T> entries, final Map<String, Integer> totalObjectsRecords) {
		this(echo, totalRecords, totalDisplayRecords, displayLength,  displayStart, entries);
		this.totalObjectsRecords = totalObjectsRecords;
	}
	
	public DataWrapperBean(final int echo, final int totalRecords, final int totalDisplayRecords
            , final int displayLength, final Integer displayStart, final List<T> entries, final Map<String, Integer> totalObjectsRecords, final String message) {
	    this(echo, totalRecords, totalDisplayRecords, displayLength,  displayStart, entries, totalObjectsRecords);
	    this.message = message;
	}


    public DataWrapperBean(final int echo, final int totalRecords, final int totalDisplayRecords
            , final int displayLength, final Integer displayStart, final List<T> entries, final Map<String, Integer> totalObjectsRecords, final String message, final int archivedEntries) {
        // Goes through the seven-argument overload, so all nine values end up set.
        this(echo, totalRecords, totalDisplayRecords, displayLength,  displayStart, entries, totalObjectsRecords);
        this.message = message;
        this.archivedEntries = archivedEntries;
    }

	/**
	 * @return the entries
	 */
	public List<T> getEntries() {
		return entries;
	}

	/**
	 * @param entries the entries to set
	 */
	public void setEntries(final List<T> entries) {
		this.entries = entries;
	}

	/**
	 * @return the echo
	 */
	public int getEcho() {
		return sEcho;
	}

	/**
	 * @param echo the echo to set
	 */
	public void setEcho(final int echo) {
		this.sEcho = echo;
	}


	/**
     * @return the iTotalRecords
     */
    public int getiTotalRecords() {
        return iTotalRecords;
    }

    /**
     * @param iTotalRecords the iTotalRecords to set
     */
    public void setiTotalRecords(final int iTotalRecords) {
        this.iTotalRecords = iTotalRecords;
    }

    /**
     * @return the iTotalDisplayRecords
     */
    public int getiTotalDisplayRecords() {
        return iTotalDisplayRecords;
    }

    /**
     * @param iTotalDisplayRecords the iTotalDisplayRecords to set
     */
    public void setiTotalDisplayRecords(final int iTotalDisplayRecords) {
        this.iTotalDisplayRecords = iTotalDisplayRecords;
    }



    /**
     * @return the iDisplayStart
     */
    public Integer getiDisplayStart() {
        return iDisplayStart;
    }

    /**
     * @param iDisplayStart the iDisplayStart to set
     */
    public void setiDisplayStart(final Integer iDisplayStart) {
        this.iDisplayStart = iDisplayStart;
    }


    public Object getMeta() {
    	return meta;
    }
    
    public void setMeta(final Object meta) {
    	this.meta = meta;
    }

	/**
	 * @return the iDisplayLength
	 */
	public Integer getiDisplayLength() {
		// The int field is boxed on return, so this never yields null even though the declared
		// type is Integer.
		return iDisplayLength;
	}

	public String getMessage() {
		return message;
	}

	public Map<String, Integer> getTotalObjectsRecords() {
		return totalObjectsRecords;
	}

	public void setTotalObjectsRecords(final Map<String, Integer> totalObjectsRecords) {
		this.totalObjectsRecords = totalObjectsRecords;
	}

    /**
     * @return the archivedEntries
     */
    public int getArchivedEntries() {
        return archivedEntries;
    }

    /**
     * @param archivedEntries the archivedEntries to set
     */
    public void setArchivedEntries(int archivedEntries) {
        this.archivedEntries = archivedEntries;
    }
}
