package unnamed;

/**
 * One row of a list: a reciter (server, name, englishName, webLink, flag, imageUrl), or a sura
 * filled by SuraParser (number, name, fileName, url, downloaded).
 */
public class ReciteItem {
    public String server;
    public String name;
    public String englishName;
    public String webLink;
    /** "1" when the reciter is a favourite, "0" when not. */
    public String flag;
    public String imageUrl;

    public String number;
    public String fileName;
    public String url;
    public boolean downloaded;

    public ReciteItem() {
    }

    public ReciteItem(String server, String name, String englishName, String webLink, String flag, String imageUrl) {
        this.server = server;
        this.name = name;
        this.englishName = englishName;
        this.webLink = webLink;
        this.flag = flag;
        this.imageUrl = imageUrl;
    }
}
