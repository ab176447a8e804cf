// Stand-in for aSmack's AndroidConnectionConfiguration: Smack's ConnectionConfiguration for a host and port.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {
	public AndroidConnectionConfiguration(String _host, int _port) {
		super(_host, _port);
	}
}
