// Stand-in back end (see StandIn): events, banners and speakers (issue 17).
package server;

class Events {

	static void register(StandIn s) throws Exception {
	}
}
