/*
 * Manages a fixed number of MediaPlayer slots for named sounds loaded from assets, from the
 * live-tuning download directory, or from a path containing "sdcard". A name is bound to a slot
 * index by loadMusic, and the string overloads look that index up before acting on the matching
 * player. Volumes are stored per slot and applied on play or by applySetVolume. Stopping a sound
 * or reaching its end reports the asset path to the renderer's native callback. NB_OF_MUSIC must
 * be set before construction, and the static id counter is shared by all instances until
 * destroyAudioManager resets it.
 */
package com.zenlelor.madtracks;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.FileNotFoundException;
import java.util.Hashtable;

public class FrameworkAudioManager implements MediaPlayer.OnCompletionListener {		
	MediaPlayer[] mp = null;
	float[] mpVol = null;
	
	/**
	 * Fixes the size of every slot array at construction, so it must be set before the constructor
	 * runs.
	 */
	static int NB_OF_MUSIC;
	
	Context context;
	/**
	 * Next free slot index; it only grows, so loading more distinct names than NB_OF_MUSIC runs
	 * past the arrays.
	 */
	static int curent_id = 0;
	Hashtable<String, Integer> m_arrSoundId;
	String[]	m_StrNameAndPath;
	
	mainRenderer mRendererObj = null;		// this object is obtained through main
	
	FrameworkAudioManager(Context c){
		context = c;
		mp = new MediaPlayer[NB_OF_MUSIC];
		mpVol = new float[NB_OF_MUSIC];
		m_arrSoundId = new Hashtable<String, Integer>(NB_OF_MUSIC);
		m_StrNameAndPath = new String[NB_OF_MUSIC];
		// Assumes the context is the main activity and that its renderer already exists.
		mRendererObj = ((main)context).mGLView.mRenderer;
	}
	
	/**********************************************************
	 *** Loads a sound either from the assets directory, from the
	 *** LiveTuning download directory, or from an sdcard path.
	 *** One MediaPlayer is created for each buffer loaded.
	 *** Returns the buffer id, or -1 on failure.
	 **********************************************************/
	int loadMusic(String str){
		int ret_id;
		if(mp == null){
			ret_id = -1;
		} else {
			// Names keep their slot even after unloadMusic or a failed load. Example: "a" gets 0,
			// "b" gets 1, and loading "a" again reuses slot 0.
			if(m_arrSoundId.containsKey(str)){
				ret_id = m_arrSoundId.get(str).intValue();	
			} else {
				ret_id = curent_id;
				curent_id++;
				m_arrSoundId.put(str, ret_id);
				m_StrNameAndPath[ret_id] = str;
			}
			
			// Reloading a name releases the previous player in that slot before replacing it.
			if(mp[ret_id] != null)
				mp[ret_id].release();
			mp[ret_id] = new MediaPlayer();
			try {					
				// Paths containing "sdcard" are treated as file paths; all other names are opened
				// as assets first.
				if(str.contains("sdcard") == false)
				{
					try {
						AssetFileDescriptor afd = context.getAssets().openFd(str);
						try {
							mp[ret_id].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
						} finally {
							afd.close();
						}
					}catch(FileNotFoundException fnfe){	
						//from internal storage path through LiveTuning
						String tmp = LiveTuningUpdateManager.getDownloadDirAbsolutePath() + "/" + str;			
						// A missing asset falls back to the same relative name under the
						// live-tuning download directory.
						mp[ret_id].setDataSource(tmp);
					}
				}else {
					mp[ret_id].setDataSource(str);
				}

				// prepare() is synchronous, so the player is ready to start when loadMusic returns
				// a valid id.
				mp[ret_id].prepare();					

			} catch ( Exception e ) {

				// On any failure the slot is emptied and -1 is returned, but the name keeps its
				// slot mapping.
				mp[ret_id].release();
				mp[ret_id] = null;
				e.printStackTrace();
				ret_id = -1;
			}
		}		 
		return ret_id;
	}
	
	// stores the volume; it is applied by applySetVolume() or playMusic()
	void setVolume(int nb, float vol){
		if(mpVol!=null)
			mpVol[nb] = vol;
	}
	
	void setVolume(String str, float vol){
		if(mp != null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			setVolume(nb, vol);
		}
	}
	
	void applySetVolume(int nb){
		if(mpVol!=null && mp != null && mp[nb] != null)
			try {
				mp[nb].setVolume(mpVol[nb], mpVol[nb]);
			} catch ( Exception e ) {
				// Many catches drop the reference without release(), and the null slot then makes
				// later calls on it skip silently.
				mp[nb] = null;
				e.printStackTrace();
			}
	}
	
	void applySetVolume(String str){
		if(mp != null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			applySetVolume(nb);			
		}
	}
	
	void playMusic(int nb,boolean bIsLooping){
		if(mp!=null && mp[nb]!=null)
			try {
				mp[nb].setLooping(bIsLooping);
				// The stored volume is reapplied on every play, so setVolume takes effect at the
				// latest on the next playMusic.
				mp[nb].setVolume(mpVol[nb], mpVol[nb]);
				mp[nb].start();	
				// The completion listener is set again here because stopMusic clears it.
				mp[nb].setOnCompletionListener(this);			
			} catch ( Exception e ) {
				mp[nb].release();
				mp[nb] = null;
				e.printStackTrace();
			}
	}	

	void playMusic(String str, boolean bIsLooping){	
		if(mp!=null && m_arrSoundId.containsKey(str)){
			// Unlike the int overload, this path does not check for a null slot.
			int nb = m_arrSoundId.get(str).intValue();
			try {
				mp[nb].setLooping(bIsLooping);
				mp[nb].setVolume(mpVol[nb], mpVol[nb]);
				mp[nb].start();		
				mp[nb].setOnCompletionListener(this);
			} catch ( Exception e ) {
				mp[nb].release();
				mp[nb] = null;
				e.printStackTrace();
			}
		}
	}
	
	int isPlayingMusic(String str){
		// Returns 1 or 0 rather than a boolean; unknown names, empty slots and errors all give 0.
		int retVal = 0;				
		if(mp != null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			if(mp[nb]!=null){
				try{
					if(mp[nb].isPlaying())
						retVal = 1;
				} catch ( Exception e ) {
					mp[nb] = null;
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}
	
	int isPlayingMusic(int nb){
		int retVal = 0;
		if(mp!=null && mp[nb]!=null){			
			try{
				if(mp[nb].isPlaying())
					retVal = 1;
			} catch ( Exception e ) {
				mp[nb] = null;
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	void pauseMusic(int nb){
		if(mp!=null && mp[nb]!=null)
			try{
				mp[nb].pause();
			} catch ( Exception e ) {
				mp[nb] = null;
				e.printStackTrace();
			}
	}
	
	void pauseMusic(String str){	
		if(mp!=null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			pauseMusic(nb);			
		}
	}
	
	void resumeMusic(int nb){
		if(mp!=null && mp[nb]!=null)
			try{
				mp[nb].start();
			} catch ( Exception e ) {
				mp[nb] = null;
				e.printStackTrace();
			}
	}
	
	void resumeMusic(String str){
		if(mp!=null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			resumeMusic(nb);
		}
	}
	
	void stopMusic(int nb){
		if(mp!=null && mp[nb]!=null)
			try{
				mp[nb].setOnCompletionListener(null);
				// Pausing and seeking to the start keeps the player prepared, so playMusic can
				// restart it without reloading.
				mp[nb].pause();
				mp[nb].seekTo(0);	
				
				StringBuffer fnameBuf = new StringBuffer();
				fnameBuf.append("assets/");
				fnameBuf.append(m_StrNameAndPath[nb]);
				// Stopping reports completion even for "sdcard" paths, which onCompletion skips.
				mRendererObj.nativeOnSoundCompletion(fnameBuf.toString());		// pass the file name to the mainRenderer (to be passed further down to native code)
			} catch ( Exception e ) {
				mp[nb] = null;
				e.printStackTrace();
			}
	}
	
	void stopMusic(String str){
		if(mp!=null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			// Guards against a stored index beyond the player array before delegating.
			if(nb < mp.length){
				stopMusic(nb);
			}
		}
	}
	
	void setMediaTimer(String str, long time){
		if(mp!=null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			try{
				//seeks in milliseconds
				mp[nb].seekTo((int)time);
			} catch ( Exception e ) {
				mp[nb] = null;
				e.printStackTrace();
			}
		}
	}
	
	void unloadMusic(String str){
		if(mp!=null && m_arrSoundId.containsKey(str)){
			int nb = m_arrSoundId.get(str).intValue();
			if(mp[nb]!=null)
				try{
					// The name stays mapped, so a later loadMusic reuses the same slot.
					mp[nb].reset();
					mp[nb].release();
					mp[nb] = null;
				}catch(Exception e){
					mp[nb] = null;
					e.printStackTrace();
				}
		}
	}
	
	void unloadAllMusics(){
		if(mp!=null){
			for(int i = 0; i < mp.length; i++){
				if(mp[i]!=null)
					try{
						mp[i].reset();
						mp[i].release();
						mp[i] = null;
					}catch (Exception e){
						mp[i] = null;
						e.printStackTrace();
						
					}
			}
		}
	}
	
	/**********************************************************
	 *** Drops all player references and resets the id counter.
	 **********************************************************/
	void destroyAudioManager(){		
		// Once mp is null, every method except onCompletion returns early, and loadMusic returns
		// -1.
		mp = null;	
		mpVol = null;
		m_arrSoundId.clear();
		m_arrSoundId = null;
		m_StrNameAndPath = null;
		// Resetting the static counter lets a new instance start assigning slots from 0.
		curent_id = 0;
	}



	// Called when the sound to play finished or reached end of loop.
	@Override
	public void onCompletion(MediaPlayer pl) {
		int i = 0;	

		if( pl != null){
			// Finds the slot whose player finished by identity; players loaded from "sdcard" paths
			// are not reported.
			for(i = 0;i<NB_OF_MUSIC;i++){
				if(mp[i] == pl ){
					if(m_StrNameAndPath[i].contains("sdcard") == false)
					{
						//get file name of the sound that just finish including path
						StringBuffer fnameBuf = new StringBuffer();
						fnameBuf.append("assets/");
						fnameBuf.append(m_StrNameAndPath[i]);
						mRendererObj.nativeOnSoundCompletion(fnameBuf.toString());
					}
				}
			}
		}			
	}
}
