package example;

import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the application in example/: starts the plug-in, saves two artists and
 * their works in one request, loads and prints them in a second request, then stops everything.
 */
public class ArtGallery {

	public static void main(String[] args) throws Exception {
		ORMService orm = StandInHost.start();
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database open between connections, so the rows
		// saved in the first request are still there in the second.
		StandInHost.addDatasource("artgallery", "jdbc:h2:mem:artgallery;DB_CLOSE_DELAY=-1", "sa", "");

		Map<String, Object> ormSettings = new HashMap<>();
		// dropcreate makes the ORM drop and recreate the tables from the entity mappings at
		// startup, so each run starts from empty tables.
		ormSettings.put("dbcreate", "dropcreate");
		ormSettings.put("cfclocation", "model");
		Map<String, Object> settings = new HashMap<>();
		settings.put("ormenabled", "true");
		settings.put("datasource", "artgallery");
		settings.put("ormsettings", ormSettings);
		StandInHost.startApplication("artgallery", new File("example"), settings);

		try {
			StandInHost.request("artgallery", () -> {
				saveArtist(orm, "Claude", "Monet", new Object[][] {{"Water Lilies", 4000}, {"Impression, Sunrise", 2500}});
				saveArtist(orm, "Mary", "Cassatt", new Object[][] {{"The Child's Bath", 1800}});
			});

			StandInHost.request("artgallery", () -> {
				List<?> artists = orm.entityLoad("Artist");
				System.out.println("Artists: " + artists.size());
				for (Object o : artists) {
					TemplateProxy artist = (TemplateProxy) o;
					System.out.println("  " + artist.call("getFirstName") + " " + artist.call("getLastName"));
					for (Object art : (List<?>) artist.call("getArts")) {
						TemplateProxy a = (TemplateProxy) art;
						System.out.println("    " + a.call("getArtName") + " (" + a.call("getPrice") + ")");
					}
				}
				Map<String, Object> filter = new HashMap<>();
				filter.put("lastName", "Cassatt");
				for (Object o : orm.entityLoad("Artist", filter)) {
					System.out.println("Found by lastName=Cassatt: " + ((TemplateProxy) o).call("getFirstName"));
				}
				System.out.println("Works: " + orm.executeQuery("select count(*) from Art", true));
			});
		} finally {
			StandInHost.stop();
		}
	}

	/**
	 * Creates one Artist and one Art per row of works, each row being {artName, price}, for
	 * example {"Water Lilies", 4000}; both sides of the link are set, the art's artist and the
	 * artist's list, and only the artist is passed to entitySave.
	 */
	private static void saveArtist(ORMService orm, String firstName, String lastName, Object[][] works) {
		Map<String, Object> values = new HashMap<>();
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		TemplateProxy artist = (TemplateProxy) orm.entityNew("Artist", values);
		for (Object[] work : works) {
			Map<String, Object> artValues = new HashMap<>();
			artValues.put("artName", work[0]);
			artValues.put("price", work[1]);
			TemplateProxy art = (TemplateProxy) orm.entityNew("Art", artValues);
			art.call("setArtist", artist);
			artist.call("addArt", art);
		}
		orm.entitySave(artist, false);
	}
}
