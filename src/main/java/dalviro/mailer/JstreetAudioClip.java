package dalviro.mailer;

import java.io.File;
import java.nio.file.FileSystems;

import javafx.scene.media.AudioClip;

/**
 *  A class that plays an audio clip. Data does not need to be loaded
 *  prior to play
 */
public class JstreetAudioClip
{
	/**
	 * Created once per file; each play call replays the same clip.
	 */
	private AudioClip clip;

	/**
	 *  Constructor
	 */
	public JstreetAudioClip(File f)
	{
		String fileName = f.getAbsolutePath();
		// The path is turned into a file URI string because AudioClip takes a URI, not a plain
		// path.
		final String fileURI = FileSystems.getDefault().getPath(fileName).toAbsolutePath().toUri().toString();
		clip = new AudioClip(fileURI);
	}

	/**
	 *  Play the sound
	 */
	public void play() {
		clip.play();
	}

	/**
	 *  Looping is not supported; does nothing
	 */
	public void loop() {

	}

	/**
	 *  Stopping is not supported; does nothing
	 */
	public void stop()
	{

	}
}
