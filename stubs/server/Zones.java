// Stand-in back end (see StandIn): prayer zones and their tables, Hijri month lengths, geocoding, places, directions (issue 18).
package server;

class Zones {

	static void register(StandIn s) throws Exception {
	}
}
