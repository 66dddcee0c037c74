package stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in store server: the catalogue it answers from, read from catalogue.txt (its format is
 * described at the top of that file).
 */
class Catalogue {

	static class Genre {
		int id;
		String name, category;
	}

	static class Album {
		int id, artistId, rating, genreId, themeId;
		String name, releaseDate;
	}

	static class Track {
		int id, albumId;
		String name, file;
	}

	String version;
	final Map<Integer, Genre> genres = new LinkedHashMap<>();
	final Map<Integer, String> artists = new LinkedHashMap<>();
	final Map<Integer, Album> albums = new LinkedHashMap<>();
	final Map<Integer, Track> tracks = new LinkedHashMap<>();
	/** code -> kind -> ids */
	final Map<String, Map<String, List<Integer>>> lists = new LinkedHashMap<>();

	Catalogue(Path file) throws Exception {
		for (String line : Files.readAllLines(file)) {
			if (line.startsWith("#") || line.isEmpty())
				continue;
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "version":
					version = f[1];
					break;
				case "genre":
					Genre g = new Genre();
					g.id = Integer.parseInt(f[1]);
					g.name = f[2];
					g.category = f[3];
					genres.put(g.id, g);
					break;
				case "artist":
					artists.put(Integer.parseInt(f[1]), f[2]);
					break;
				case "album":
					Album a = new Album();
					a.id = Integer.parseInt(f[1]);
					a.name = f[2];
					a.artistId = Integer.parseInt(f[3]);
					a.releaseDate = f[4];
					a.rating = Integer.parseInt(f[5]);
					a.genreId = Integer.parseInt(f[6]);
					a.themeId = Integer.parseInt(f[7]);
					albums.put(a.id, a);
					break;
				case "track":
					Track t = new Track();
					t.id = Integer.parseInt(f[1]);
					t.name = f[2];
					t.albumId = Integer.parseInt(f[3]);
					t.file = f[4];
					tracks.put(t.id, t);
					break;
				case "list":
					List<Integer> ids = new ArrayList<>();
					for (String id : f[3].split(","))
						ids.add(Integer.parseInt(id));
					lists.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], ids);
					break;
			}
		}
	}

	Album album(Track t) {
		return albums.get(t.albumId);
	}

	int artistId(Track t) {
		return album(t).artistId;
	}

	String artist(Track t) {
		return artists.get(artistId(t));
	}

	/** The tracks of the albums of a genre or theme. */
	List<Track> tracksOf(int genreId) {
		List<Track> result = new ArrayList<>();
		for (Track t : tracks.values())
			if (album(t).genreId == genreId || album(t).themeId == genreId)
				result.add(t);
		return result;
	}

	static String albumCover(int albumId) {
		return "/cover/album_" + albumId + ".png";
	}
}
