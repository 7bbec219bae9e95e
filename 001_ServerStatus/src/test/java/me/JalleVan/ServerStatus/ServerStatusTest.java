package me.JalleVan.ServerStatus;

// The jobs of the first version, whose config.yml has three keys.
class ServerStatusTest extends ServerStatusJobs {
	ServerStatusTest() {
		// The keys a first start must write to config.yml, in order.
		super("", "useSecurityKey", "securityKey", "callUrl");
	}
}
