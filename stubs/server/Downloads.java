// Stand-in back end (see StandIn): uploads, downloads (azan, Quran, clock themes), hadith (issue 18).
package server;

class Downloads {

	static void register(StandIn s) throws Exception {
	}
}
