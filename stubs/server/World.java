// Stand-in back end (see StandIn): world prayer times worked out for a place, and the user's saved settings (sc 87, 89, 90).
package server;

class World {

	static void register(StandIn s) throws Exception {
	}
}
