/*
 * Records 8 kHz mono 16-bit PCM from the microphone on its own thread, cuts it into fixed-size
 * frames and sends each frame through netstream as type 4 while speaking is on; it also plays
 * received PCM through an AudioTrack. Call setFlagBell first, since both init methods pick the
 * frame size from it. Then call audioininit before start(), and audioinexit to end the loop, which
 * stops and releases the recorder. For playback, audiooutinit must come before audioout_writedata
 * and audiooutexit.
 */
package com.alvelia.svideobell2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.alvelia.netcalllive.netstream;

/**
 * this class is used to support audioin,out control
 */
public class audioinout extends Thread 
{ 
	/**
	 * Frame size in bytes, static and so shared by every instance; the init methods set it to 960
	 * for a bell device or 1280 otherwise, which at 8 kHz 16-bit mono is 60 ms or 80 ms of sound.
	 */
	private static int  DEFAULT_AUDIO_RECORD  = 320*4;
	private boolean		m_bBellDevice = false;
	/**
	 * Byte count asked of each AudioRecord.read; audioininit replaces it with the platform minimum
	 * buffer size.
	 */
	private int 		m_nMiniBufSizeOfAudioRecord=DEFAULT_AUDIO_RECORD; 
	
	//audio in
	protected AudioRecord	m_in_rec=null;
	protected byte [] 		m_in_bytes=null;
	
	//audio out
	protected AudioTrack 	m_out_trk=null;
	protected byte[]		m_out_bytes=null;
	protected byte[]		m_curout_bytes=null;
	
	/**
	 * Volatile so the recording loop sees a stop set from another thread by audioinexit.
	 */
	protected volatile boolean 		m_audioinexit=false;
	protected boolean		m_bSpeaking=true;
	
	/**
	 * Count of bytes held in bytsTmp, carried between calls so a partial frame waits for the next
	 * read.
	 */
	int					nBufDataSize=0;
	int					nReadBytes=0;
	byte[]  			bytsTmp=null;
	byte[]				inBuf2 =null;
	
	/**
	 * Appends the new bytes to bytBuf and, once a whole frame is there, copies it out and shifts
	 * the rest to the front. It returns nDstNeedSize, 0 when less than a frame is held, or -1 if a
	 * copy throws. Example: with 300 bytes held and 1280 read, 1580 are held, one 1280-byte frame
	 * comes out and 300 remain.
	 */
	int assembleData(byte[] bytBuf, byte[] bytSrcData, int nSrcDataSize, byte[] bytDstBuf, int nDstNeedSize)
	{
		int nRealSize = 0;
		
		try{
			//1 add new
			if (nSrcDataSize > 0  )
			{
				System.arraycopy(bytSrcData, 0, bytBuf, nBufDataSize, nSrcDataSize);
				nBufDataSize += nSrcDataSize;
			}
			
			if (nBufDataSize >= nDstNeedSize )
			{
				//get data
				nRealSize = nDstNeedSize;
				System.arraycopy(bytBuf, 0, bytDstBuf, 0, nDstNeedSize);
				
				//copy remain data
				nBufDataSize -= nDstNeedSize;
				System.arraycopy(bytBuf, nDstNeedSize, bytBuf, 0, nBufDataSize);
			}
		}catch(Exception e)
		{
			System.out.println("pcm nSizeAssembled] "+e.getMessage());
			nRealSize = -1;
		}
	
		return nRealSize;
	}
	
	public void setFlagBell(boolean bBell)
	{
		m_bBellDevice = bBell;		
	}
	
	public boolean getFlagBell()
	{
		return m_bBellDevice;		
	}

	public void run() 
	{
		System.out.println("run audioin in. DEFAULT_AUDIO_RECORD="+DEFAULT_AUDIO_RECORD);
		setName("audioin thread");
		int rvalue = 0;
		int realen=0;
	
		if (inBuf2==null)
			inBuf2 = new byte[DEFAULT_AUDIO_RECORD];
		// Room for less than one frame left over plus one whole read.
		bytsTmp = new byte[DEFAULT_AUDIO_RECORD + m_nMiniBufSizeOfAudioRecord];
	    	
		while (!m_audioinexit) 
		{	  
			rvalue = 0;
			realen=m_in_rec.read(m_in_bytes, 0, m_nMiniBufSizeOfAudioRecord);
			
			if ( realen >= 0 )
			{
				int nSizeAssembled = 0;
				do{
					// Only the first pass adds the read data; later passes use 0 bytes, so they
					// just drain further whole frames.
					nSizeAssembled = assembleData(bytsTmp, m_in_bytes, realen, inBuf2, DEFAULT_AUDIO_RECORD);
					realen = 0;

					// Stops on 0 (under one frame left) or on -1.
					if ( nSizeAssembled <= 0) break;
					
					if ( m_bSpeaking ) rvalue = netstream.netstreamsendavframe((byte)4, inBuf2, nSizeAssembled);
				}while(true);
			}
			else
			{
				System.out.println("run audiooutinit read error");
			}
			
			// A nonzero send result ends the thread, which then stops and releases the recorder.
			if ( 0 != rvalue){
				Log.i("JNILOG","audio in netstreamsendaechoframe 1");
				break;
				}
		}	
		m_in_rec.stop();
		m_in_rec.release();
		m_in_rec=null;
		System.out.println("run audioino exit");
	}

	public void sendSpeakedData(boolean bSend)
	{
		m_bSpeaking =  bSend;		
	}
	
	public boolean audioininit()
	{
		if(true == m_bBellDevice)
			DEFAULT_AUDIO_RECORD = 960;
		else
			DEFAULT_AUDIO_RECORD = 320*4;
				
		m_nMiniBufSizeOfAudioRecord  = DEFAULT_AUDIO_RECORD;
		
		m_nMiniBufSizeOfAudioRecord  = AudioRecord.getMinBufferSize(8000,
		AudioFormat.CHANNEL_IN_MONO,
		AudioFormat.ENCODING_PCM_16BIT);
		
		System.out.println("audioininit, m_nMiniBufSizeOfAudioRecord="+m_nMiniBufSizeOfAudioRecord+",DEFAULT_AUDIO_RECORD="+DEFAULT_AUDIO_RECORD);
		m_in_rec = new AudioRecord(AudioSource.MIC, 8000,
		AudioFormat.CHANNEL_CONFIGURATION_MONO,
		AudioFormat.ENCODING_PCM_16BIT,
		m_nMiniBufSizeOfAudioRecord);
		
		// The buffer is twice the read size, but each read fills at most the first half.
		m_in_bytes=new byte[m_nMiniBufSizeOfAudioRecord*2];
		m_in_rec.startRecording();
		
		return true;
	}
	
	public boolean audioinexit()
	{
		m_audioinexit=true;
		return true;
	}
	
	public boolean audiooutinit()
	{
		if(true == m_bBellDevice)
			DEFAULT_AUDIO_RECORD = 960;
		else
			DEFAULT_AUDIO_RECORD = 320*4;
		
		m_nMiniBufSizeOfAudioRecord = DEFAULT_AUDIO_RECORD;
		m_out_trk=new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 
		AudioFormat.CHANNEL_CONFIGURATION_MONO, 
		AudioFormat.ENCODING_PCM_16BIT,
		DEFAULT_AUDIO_RECORD,
		AudioTrack.MODE_STREAM);
		
		m_out_bytes=new byte[DEFAULT_AUDIO_RECORD];
		m_out_trk.play();
		m_curout_bytes = new byte[DEFAULT_AUDIO_RECORD];
		Log.i("JNILOG","audiooutinit m_out_buf_size="+DEFAULT_AUDIO_RECORD);
		return true;
	}
	
	public boolean audioout_writedata(byte[] m_outdata,int datalen)
	{
		// Larger chunks would overflow the frame-sized m_curout_bytes copy.
		if(datalen>DEFAULT_AUDIO_RECORD)
		{
			Log.i("JNILOG","audioout_writedata datalen "+datalen);
			return false;
		}
		
		if (m_out_trk!=null)
        {	
			m_out_trk.write(m_outdata, 0, datalen);
		
			//copy to cur buffer
			System.arraycopy(m_outdata, 0, this.m_curout_bytes, 0, datalen);
        }
		// Returns true even when no track exists and nothing is played.
		return true;
	}
	
	public boolean audiooutexit()
	{
		// Needs audiooutinit to have run first, or m_out_trk is null.
		m_out_trk.stop();
		m_out_trk.release();
		m_out_trk=null;
		return true;
	}
}
