// Stand-in back end (see StandIn): menu items, ratings, the directory, orders and their reports, the e-wallet (issue 17).
package server;

class Menus {

	static void register(StandIn s) throws Exception {
	}
}
