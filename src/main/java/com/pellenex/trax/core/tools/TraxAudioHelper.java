/*
 * Plays one of a fixed set of bundled sound resources by display name and keeps at most one
 * MediaPlayer at a time. A lazily built sorted map links each name to its raw resource id.
 * getPlayList exposes the names, and getAudioUri turns a name into an android.resource URI. play
 * stops and releases the current player before starting a new one, and sm_playLock guards the
 * shared player so that the completion listener and stop release only the player that is still
 * current.
 */
package com.pellenex.trax.core.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.pellenex.trax.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TraxAudioHelper {

	/**
	 * The player now in use, or null; read and written only under sm_playLock.
	 */
	private static MediaPlayer sm_lastMediaPlayer;
	private static final Object sm_playLock = new Object();

	
	public static final List<String> getPlayList() {
		
		// A new list of the names in the map's key order.
		return new ArrayList<String>(getResourceMap().keySet());
	}
	
	public static final Uri getAudioUri(Context context, String name) {
		
		Uri audioUri = null;
		
		if (name != null) {
			final String AudioFolderPrefix = "android.resource://";
			
			Integer fileHash = getResourceMap().get(name);
			
			if (fileHash != null) {
				String packageName = context.getResources().getResourcePackageName(fileHash);
				
				audioUri = Uri.parse(AudioFolderPrefix + packageName + "/" + fileHash);
			}
		}
		
		return audioUri;
	}
	
	public static final void play(Context context, String name) {
		
		Uri audioUri = getAudioUri(context, name);
		
		if (audioUri != null) {
			
			// Called before taking the lock; stop takes the same lock itself and releases any
			// earlier player.
			stop();
			
			synchronized (sm_playLock) {
				
				MediaPlayer player = MediaPlayer.create(context, audioUri);
				
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
					@Override
					public void onCompletion(MediaPlayer player) {
							
						synchronized (sm_playLock) {
							
							// A player that a newer play or a stop call has already replaced is no
							// longer current, and stop has already released it, so it is not
							// released again here.
							if (player == sm_lastMediaPlayer) {
								// reached the end and wasn't preempted
								player.release();
								sm_lastMediaPlayer = null;
							}
						}
					}
				});
				
				sm_lastMediaPlayer = player;
					
				player.seekTo(0);
				player.start();
			}
		}
	}
	
	public static final void stop() {
		
		synchronized (sm_playLock) {
			
			MediaPlayer player = sm_lastMediaPlayer;
			
			if (player != null) {
				
				// Stops only a player that is still playing, then releases it in either case.
				if (player.isPlaying())
					player.stop();
				
				player.release();
				sm_lastMediaPlayer = null;
			}
		}
	}
	
	private static Map<String, Integer> sm_resourceMap;
	
	private static Map<String, Integer> getResourceMap() {
		
		if (sm_resourceMap == null) {
			// Built on first use. A TreeMap keeps keys in String order, which here is alphabetical
			// because each name starts with a capital letter.
			Map<String, Integer> resourceMap = new TreeMap<String, Integer>();
			
			// Sorted alphabetically by name.
			resourceMap.put("Anticipate", Integer.valueOf(R.raw.anticipate));
			resourceMap.put("Bell", Integer.valueOf(R.raw.bell));
			resourceMap.put("Bloom", Integer.valueOf(R.raw.bloom));
			resourceMap.put("Calypso", Integer.valueOf(R.raw.calypso));
			resourceMap.put("Chime", Integer.valueOf(R.raw.chime));
			resourceMap.put("Choo Choo", Integer.valueOf(R.raw.choochoo));
			resourceMap.put("Descent", Integer.valueOf(R.raw.descent));
			resourceMap.put("Electronic", Integer.valueOf(R.raw.electronic));
			resourceMap.put("Fanfare", Integer.valueOf(R.raw.fanfare));
			resourceMap.put("Glass", Integer.valueOf(R.raw.glass));
			resourceMap.put("Horn", Integer.valueOf(R.raw.horn));
			resourceMap.put("Ladder", Integer.valueOf(R.raw.ladder));
			resourceMap.put("Minuet", Integer.valueOf(R.raw.minuet));
			resourceMap.put("News Flash", Integer.valueOf(R.raw.newsflash));
			resourceMap.put("Noir", Integer.valueOf(R.raw.noir));
			resourceMap.put("Sherwood Forest", Integer.valueOf(R.raw.sherwoodforest));
			resourceMap.put("Spell", Integer.valueOf(R.raw.spell));
			resourceMap.put("Suspense", Integer.valueOf(R.raw.suspense));
			resourceMap.put("Telegraph", Integer.valueOf(R.raw.telegraph));
			resourceMap.put("Tiptoes", Integer.valueOf(R.raw.tiptoes));
			resourceMap.put("Tri-tone", Integer.valueOf(R.raw.tri_tone));
			resourceMap.put("Typewriters", Integer.valueOf(R.raw.typewriters));
			resourceMap.put("Update", Integer.valueOf(R.raw.update));
			
			sm_resourceMap = resourceMap;
		}
		
		return sm_resourceMap;
	}
}
