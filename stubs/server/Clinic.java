// Stand-in back end (see StandIn): doctors, queues, appointments, SMS and promotions (issue 17).
package server;

class Clinic {

	static void register(StandIn s) throws Exception {
	}
}
