/*
 * Turns incoming SMS text into playback commands for a DJSMSService. onReceive joins the bodies of
 * all PDUs in the broadcast into one string and passes it to decipherText. decipherText compares
 * the trimmed text against each configured keyword prefix in a fixed order and calls the single
 * matching request method, which forwards to the service. Every keyword field starts null and must
 * be set through its setter before a message arrives.
 */
package com.alvavex.DJSMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class DJSMSReceiver extends BroadcastReceiver
{
	private static final String TAG = "DJSMSReceiver";
	
	/**
	 * Every request method except the vote ones dereferences this, so it must be non-null by the
	 * time a matching message is decoded.
	 */
	protected DJSMSService 	_service = null;
	
	/**
	 * Keyword prefixes matched against the start of each trimmed message; decipherText calls
	 * equals on each one it reaches, so none may be null.
	 */
	protected String		_smsSongRequest;
	protected String		_smsSongRequestID;
	protected String		_smsNextTrack;
	protected String		_smsPreviousTrack;
	protected String		_smsStopTrack;
	protected String		_smsPlayTrack;
	protected String		_smsClearPlaylist;
	protected String		_smsVoteToSkip;
	protected int			_smsVoteToSkipNumRequired;
	protected String		_smsVoteToSkipNumRequiredRequest;
	
	public static final String	SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	public DJSMSReceiver(DJSMSService serv)
	{
		_service = serv;
	}
	
	public DJSMSService getDJSMSService()
	{
		return _service;
	}
	
	public void setDJSMSService(DJSMSService serv)
	{
		_service = serv;
	}
	
	public String getSMSSongRequest()
	{
		return _smsSongRequest;
	}
	
	public void setSMSSongRequest(String s)
	{
		_smsSongRequest = s;
	}
	
	public String getSMSSongRequestID()
	{
		return _smsSongRequestID;
	}
	
	public void setSMSSongRequestID(String s)
	{
		_smsSongRequestID = s;
	}
	
	public String getSMSNextTrack()
	{
		return _smsNextTrack;
	}
	
	public void setSMSNextTrack(String s)
	{
		_smsNextTrack = s;
	}
	
	public String getSMSPreviousTrack()
	{
		return _smsPreviousTrack;
	}
	
	public void setSMSPreviousTrack(String s)
	{
		_smsPreviousTrack = s;
	}
	
	public String getSMSStopTrack()
	{
		return _smsStopTrack;
	}
	
	public void setSMSStopTrack(String s)
	{
		_smsStopTrack = s;
	}
	
	public String getSMSPlayTrack()
	{
		return _smsPlayTrack;
	}
	
	public void setSMSPlayTrack(String s)
	{
		_smsPlayTrack = s;
	}
	
	public String getSMSClearPlaylist()
	{
		return _smsClearPlaylist;
	}
	
	public void setSMSClearPlaylist(String s)
	{
		_smsClearPlaylist = s;
	}
	
	public String getSMSVoteToSkip()
	{
		return _smsVoteToSkip;
	}
	
	public void setSMSVoteToSkip(String s)
	{
		_smsVoteToSkip = s;
	}
	
	public int getSMSVoteToSkipNumRequired()
	{
		return _smsVoteToSkipNumRequired;
	}
	
	public void setSMSVoteToSkipNumRequired(int n)
	{
		_smsVoteToSkipNumRequired = n;	
	}
	
	public String getSMSVoteToSkipNumRequiredRequest()
	{
		return _smsVoteToSkipNumRequiredRequest;
	}
	
	public void setSMSVoteToSkipNumRequiredRequest(String r)
	{
		_smsVoteToSkipNumRequiredRequest = r;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;
		String message = "";
		
		// A missing extras bundle or a missing pdus entry ends handling without decoding anything.
		if (bundle != null)
		{
			Object[] pdus = (Object[])bundle.get("pdus");
			if (pdus == null)
				return;
			msgs = new SmsMessage[pdus.length];
			// A long text can arrive as several PDUs, so their bodies are appended in array order
			// to rebuild one message.
			for (int i = 0; i < msgs.length; i++)
			{
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				message += msgs[i].getMessageBody();
			}
			
			Log.d(TAG, message);
			decipherText(message);
		}
	}
	
	public void decipherText(String body)
	{
		Log.d(TAG, "Decipher begin.");
		String type = "";
		
		// Keyword checks use this trimmed text, so leading spaces do not stop a match.
		String tbody = body.trim();
		// the first word is taken from the untrimmed body
		int space = body.indexOf(' ');
		type = space >= 0 ? body.substring(0, space) : body;
		
		Log.d(TAG, type);
		
		try
		{
			// Checks run in this order and the first match wins, so a keyword that is a prefix of
			// a later one takes those messages too. The argument starts one character past the
			// keyword to skip a separator: with keyword "req" and body "req Hey Jude", remainder
			// begins at 4 and yields "Hey Jude". A message matching no keyword is ignored.
			if (_smsSongRequest.equals(leading(tbody, _smsSongRequest.length())))
				submitSongRequest(remainder(tbody, _smsSongRequest.length() + 1));
			else if (_smsSongRequestID.equals(leading(tbody, _smsSongRequestID.length())))
				submitSongRequest(Integer.parseInt(remainder(tbody, _smsSongRequestID.length() + 1)));
			else if (_smsNextTrack.equals(leading(tbody, _smsNextTrack.length())))
				nextTrackRequest();
			else if (_smsPreviousTrack.equals(leading(tbody, _smsPreviousTrack.length())))
				previousTrackRequest();
			else if (_smsStopTrack.equals(leading(tbody, _smsStopTrack.length())))
				stopTrackRequest();
			else if (_smsPlayTrack.equals(leading(tbody, _smsPlayTrack.length())))
				playTrackRequest();
			else if (_smsClearPlaylist.equals(leading(tbody, _smsClearPlaylist.length())))
				clearPlaylistRequest();
			else if (_smsVoteToSkip.equals(leading(tbody, _smsVoteToSkip.length())))
				voteToSkipRequest();
			else if (_smsVoteToSkipNumRequiredRequest.equals(leading(tbody, _smsVoteToSkipNumRequiredRequest.length())))
				voteToSkipNumRequiredRequest(remainder(tbody, _smsVoteToSkipNumRequiredRequest.length() + 1));
		}
		catch (NumberFormatException e)
		{
			// Reached when the text after the ID or count keyword is not a decimal int, including
			// when it is empty; the message is dropped.
			Log.d(TAG, "Invalid number in message.");
		}
	}
	
	private static String leading(String s, int end)
	{
		// Returns null when the body is shorter than the keyword, so the comparison is simply
		// false instead of throwing.
		return (end >= 0 && end <= s.length()) ? s.substring(0, end) : null;
	}
	
	private static String remainder(String s, int begin)
	{
		// Yields empty when the message is exactly the keyword with nothing after it.
		return (begin >= 0 && begin <= s.length()) ? s.substring(begin) : "";
	}
	
	public void submitSongRequest(String request)
	{
		_service.addPlaylistSong(request);
	}
	
	public void submitSongRequest(int id)
	{
		_service.addPlaylistSong(id);
	}
	
	public void nextTrackRequest()
	{
		_service.nextTrack();
	}
	
	public void previousTrackRequest()
	{
		_service.previousTrack();
	}
	
	public void stopTrackRequest()
	{
		_service.stopPlayback();
	}
	
	public void playTrackRequest()
	{
		_service.startPlayback();
	}
	
	public void clearPlaylistRequest()
	{
		_service.clearPlaylist();
	}
	
	public void voteToSkipRequest()
	{
		// TODO: PUT IN VOTING
	}
	
	public void voteToSkipNumRequiredRequest(String required)
	{
		// A non-numeric value throws here and decipherText catches it, leaving the previous count
		// unchanged.
		_smsVoteToSkipNumRequired = Integer.parseInt(required);
	}
}
