/*
 * Plays one of five MIDI resource tracks through a single MMAPI Player. play loads a new track
 * only when the index differs from currentSong. loadSong first closes the old player, so only one
 * is held at a time. While enabled is false, play only stops playback.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer 
{
	private boolean enabled;
	private byte currentSong;
	private String[] songs;
	private Player pl;
	
	public void play(int whichsong,int loopCount)
	{
		if(enabled)
		{
			// The same index stops and starts the already loaded player without reloading it, so
			// the loopCount passed here is ignored.
			if (currentSong == whichsong)
			{
				stop();
				startThis();
			}
			else
			{
				// whichsong must be 0 to 4, the indices of songs. A song that fails to load is not
				// kept as current, so the next play loads it again.
				if (loadSong(songs[whichsong],loopCount))
					startThis();
				else
					whichsong = -1;
			}
			
			currentSong = (byte) whichsong;
		}
		else
			stop();	
	}
	
	private void startThis()
	{
		try
		{
			pl.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean stop()
	{
		if (pl!=null)
		{
			try
			{
				pl.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}
	
	public boolean close()
	{
		if (pl!=null)
		{
			try
			{
				pl.stop();
				pl.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		pl=null;
		return true;
	}
	
	private boolean loadSong(String which,int loopCount)
	{
		// The old player is closed and collected before creating the next one. Any exception while
		// creating, looping or prefetching returns false.
		close();
		System.gc();
		
		try
		{
			pl = Manager.createPlayer(getClass().getResourceAsStream(which),"audio/midi");
			pl.setLoopCount(loopCount);
			pl.prefetch();
			
			return true;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public int getCurrentSong()
	{
		return currentSong;
	}
	
	public MusicPlayer()
	{
		enabled=true;
		currentSong=-1;
		
		songs = new String[5];
		
		songs[0] = "/music/Start.mid";
		songs[1] = "/music/BGM.mid";
		songs[2] = "/music/BossBGM.mid";
		songs[3] = "/music/StagClear.mid";
		songs[4] = "/music/GameOver.mid";
		
		pl = null;
	}
}
