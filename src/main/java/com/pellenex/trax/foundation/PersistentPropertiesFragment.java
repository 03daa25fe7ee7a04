/*
 * Keeps a map of arbitrary objects across instance-state save and restore without putting them in
 * the Bundle. On save, the fragment writes its toString() into the Bundle as a key and places its
 * map in a static map under that key. On create, it copies the entries from the stored map and
 * removes that map. This relies on the static map and only works within the same process.
 */
package com.pellenex.trax.foundation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class PersistentPropertiesFragment extends Fragment {
	
	private static final String SaveStateKey = "PersistentPropertiesFragmentID";
	/**
	 * Static and shared by all instances; entries are keyed by each fragment's toString() at save
	 * time.
	 */
	private final static Map<String, Map<String, Object>> sm_commonMap = new HashMap<>();
	private final Map<String, Object> m_persistenceMap = new HashMap<>();

	public PersistentPropertiesFragment() {}


	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		String fragmentID = toString();
		outState.putString(SaveStateKey, fragmentID);
		// The live map object is stored, so changes made after saving still reach the next
		// instance.
		sm_commonMap.put(fragmentID, m_persistenceMap);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every create starts from an empty map; entries come only from a stored map.
		m_persistenceMap.clear();
		if(savedInstanceState != null) {
			String fragmentID = savedInstanceState.getString(SaveStateKey);
			if(fragmentID != null && !fragmentID.isEmpty() && sm_commonMap.containsKey(fragmentID)) {
				m_persistenceMap.putAll(sm_commonMap.get(fragmentID));					
			}
			//Remove retained properties map for this fragment.
			sm_commonMap.remove(fragmentID);
		}
	}

	/**
	 * Return the map of properties retained across instance state saves.
	 * 
	 * @return the persistent property map
	 */
	public Map<String, Object> getPersistentPropertyMap() {
		return m_persistenceMap;
	}
}
