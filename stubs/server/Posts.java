// Stand-in back end (see StandIn): posts, comments, likes, saved posts, notifications of posts and follows, pushes (issue 16).
package server;

class Posts {

	static void register(StandIn s) throws Exception {
	}
}
