/*
 * Wraps an appAbout under App, which the constructor creates so it starts non-null.
 */
package au.com.dorrodor.Common.API;

class appAboutWrapper {
	public appAbout App;
	
	public appAboutWrapper() {
		App = new appAbout();
	}
}
