// Stand-in for the portal host's API: a user's session with the portal (the runner's one is stubs.Session).
package com.novell.nps.sessionManager;

public class PortalSession
{
}
