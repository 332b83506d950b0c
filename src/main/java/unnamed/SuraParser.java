package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns a reciter's sura list ("1,2,3,114") into sura items: number, name, file name
 * ("001"), url (webLink + file name + ".mp3") and whether the file is already on storage.
 */
public class SuraParser {

    /** The names of the 114 suras, in order; the name of sura n is at index n - 1. */
    private static final String[] SURA_NAMES = {
            "Al-Fatihah", "Al-Baqarah", "Aal-E-Imran", "An-Nisa", "Al-Ma'idah", "Al-An'am", "Al-A'raf",
            "Al-Anfal", "At-Tawbah", "Yunus", "Hud", "Yusuf", "Ar-Ra'd", "Ibrahim", "Al-Hijr", "An-Nahl",
            "Al-Isra", "Al-Kahf", "Maryam", "Ta-Ha", "Al-Anbiya", "Al-Hajj", "Al-Mu'minun", "An-Nur",
            "Al-Furqan", "Ash-Shu'ara", "An-Naml", "Al-Qasas", "Al-Ankabut", "Ar-Rum", "Luqman",
            "As-Sajdah", "Al-Ahzab", "Saba", "Fatir", "Ya-Sin", "As-Saffat", "Sad", "Az-Zumar", "Ghafir",
            "Fussilat", "Ash-Shura", "Az-Zukhruf", "Ad-Dukhan", "Al-Jathiyah", "Al-Ahqaf", "Muhammad",
            "Al-Fath", "Al-Hujurat", "Qaf", "Adh-Dhariyat", "At-Tur", "An-Najm", "Al-Qamar", "Ar-Rahman",
            "Al-Waqi'ah", "Al-Hadid", "Al-Mujadilah", "Al-Hashr", "Al-Mumtahanah", "As-Saff", "Al-Jumu'ah",
            "Al-Munafiqun", "At-Taghabun", "At-Talaq", "At-Tahrim", "Al-Mulk", "Al-Qalam", "Al-Haqqah",
            "Al-Ma'arij", "Nuh", "Al-Jinn", "Al-Muzzammil", "Al-Muddaththir", "Al-Qiyamah", "Al-Insan",
            "Al-Mursalat", "An-Naba", "An-Nazi'at", "Abasa", "At-Takwir", "Al-Infitar", "Al-Mutaffifin",
            "Al-Inshiqaq", "Al-Buruj", "At-Tariq", "Al-A'la", "Al-Ghashiyah", "Al-Fajr", "Al-Balad",
            "Ash-Shams", "Al-Layl", "Ad-Duha", "Ash-Sharh", "At-Tin", "Al-Alaq", "Al-Qadr", "Al-Bayyinah",
            "Az-Zalzalah", "Al-Adiyat", "Al-Qari'ah", "At-Takathur", "Al-Asr", "Al-Humazah", "Al-Fil",
            "Quraysh", "Al-Ma'un", "Al-Kawthar", "Al-Kafirun", "An-Nasr", "Al-Masad", "Al-Ikhlas",
            "Al-Falaq", "An-Nas"
    };

    /**
     * One item per number in suraList, in the list's order. A sura counts as downloaded when
     * sdPath + reciterServer + "/" + fileName + ".mp3" exists.
     */
    public ArrayList<ReciteItem> parse(String reciterServer, String suraList, String sdPath, String webLink) {
        ArrayList<ReciteItem> items = new ArrayList<>();
        if (suraList == null) {
            return items;
        }
        for (String entry : suraList.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int number = Integer.parseInt(entry);
            ReciteItem item = new ReciteItem();
            item.number = String.valueOf(number);
            item.name = SURA_NAMES[number - 1];
            item.fileName = String.format(Locale.US, "%03d", number);
            item.url = webLink + item.fileName + ".mp3";
            item.downloaded = new File(sdPath + reciterServer + "/" + item.fileName + ".mp3").exists();
            items.add(item);
        }
        return items;
    }
}
