package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the player's playlist: the reciter's suras in the order of the sura screen, each with
 * songTitle (the sura's name) and songPath (the file on storage when downloaded, else its url).
 */
public class PlaylistProvider {

    public ArrayList<HashMap<String, String>> buildPlaylist(String reciterServer, String surahList, String sdPath, String webLink) {
        ArrayList<HashMap<String, String>> playlist = new ArrayList<>();
        for (ReciteItem sura : new SuraParser().parse(reciterServer, surahList, sdPath, webLink)) {
            HashMap<String, String> song = new HashMap<>();
            song.put("songTitle", sura.name);
            song.put("songPath", sura.downloaded ? sdPath + reciterServer + "/" + sura.fileName + ".mp3" : sura.url);
            playlist.add(song);
        }
        return playlist;
    }
}
