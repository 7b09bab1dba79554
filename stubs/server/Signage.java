// Stand-in back end (see StandIn): the signage display's venue, sync and LAN calls, the venue's signage settings (issue 19).
package server;

class Signage {

	static void register(StandIn s) throws Exception {
	}
}
