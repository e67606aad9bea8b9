/*
 * Holds data shared across a tree: a two-way map between label strings and dense integer ids, a
 * free-form attribute map and the time intervals. Ids are given in order of first request. Once
 * the list constructor sets fixedNameSpace, unknown names or ids throw instead of being
 * registered.
 */
package syvolia.bio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TreeData implements Serializable {

	private Intervals interval;
	
	private HashMap attributes = new HashMap();
	
	/**
	 * Kept as the inverse of intToNames: the id of a name is its position in that list.
	 */
	private HashMap namesToInt = new HashMap();
	
	private List<String> intToNames = new ArrayList<String>();
	
	private boolean fixedNameSpace = false;
	
	public TreeData(){}
	
	public TreeData(List names){
		Iterator iter = names.iterator();
		while (iter.hasNext()) {
			getNameId((String)iter.next());			
		}
		// Set only after the list is registered, because getNameId would otherwise throw on the
		// first name.
		fixedNameSpace = true;
	}
	
	public Object getAttribute(Object key){
		return attributes.get(key);
	}
	
	public boolean isFixedNameSpace(){return fixedNameSpace;}
	
	public void setAttribute(Object key, Object value){
		attributes.put(key, value);
	}
	
	public int getNumberGlobalLabels(){ return intToNames.size();}
	
	/**
	 * In an open namespace, ids past the end are filled with their decimal strings, so with 2
	 * names getName(4) registers "2", "3" and "4". A string already taken by another id is passed
	 * over for the next one, so the name returned always maps back to id.
	 */
	public String getName (int id){
		if(id < intToNames.size())
			return intToNames.get(id);
		
		if(fixedNameSpace) throw new RuntimeException("FixedName space Set, requesting label "+id+" when only "+intToNames.size()+" are avalible");
		
		for(int i = intToNames.size(); intToNames.size() <= id; i++){
			getNameId(""+i);
		}
			
		return intToNames.get(id);
	}
	
	/**
	 * Keeps the id and swaps only the string; returns false with no change if oldName is absent or
	 * newName is already taken.
	 */
	public boolean changeName(String oldName, String newName){
		if(!namesToInt.containsKey(oldName)||namesToInt.containsKey(newName))
			return false;
		
		Integer id = (Integer)namesToInt.get(oldName);	
		intToNames.set(id, newName);
		
		namesToInt.remove(oldName);
		namesToInt.put(newName, id);
		return true;
	}
	
	public int getNameId(String name){
		Integer id = (Integer)namesToInt.get(name);
		if(id==null){
			if(fixedNameSpace)throw new RuntimeException("This TreeData Object is using a Fixed namespace and the requested label does not exist:"+ name);
			// The new id equals the count so far, so ids stay 0 to size-1 with no gaps.
			int newID = namesToInt.size();
			id = new Integer(newID);
			namesToInt.put(name, id);
			intToNames.add(name);
			return newID;
		}else
			return id.intValue();
	}
	
	public List<String> getAllNames(){
		// Returns a copy, so callers cannot alter the registry through it.
		return new ArrayList<String>(intToNames);
	}

	public final Intervals getInterval() {
		return interval;
	}

	public final void setInterval(Intervals interval) {
		this.interval = interval;
	}
	
	/**
	 * Registers the labels "0" to nLabels-1 in a fixed namespace; with 3 labels, getNameId("1")
	 * returns 1 and getNameId("3") throws.
	 */
	public static TreeData createDeafaultTreeData(int nLabels){
		ArrayList list = new ArrayList();
		for (int i = 0; i < nLabels; i++) {
			list.add(""+i);			
		}
		return new TreeData(list);
	}
	

}
