package unique.packagename.features.player.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import unique.packagename.http.ResellerHttpAuthorizationHelper;

/**
 * Plays the voicemail greeting from the server, asking for it with the user's credentials.
 */
public class AudioPlayerVippieAuthForGreetingManager extends MediaPlayer {

	@Override
	public void setDataSource(Context context, Uri uri) throws IOException {
		setDataSource(context, uri, ResellerHttpAuthorizationHelper.getUserAuthorizationHeaders());
	}
}
