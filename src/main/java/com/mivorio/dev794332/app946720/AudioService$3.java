package com.mivorio.dev794332.app946720;

 final class AudioService$3 implements Runnable {
    final AudioService service;
    final String argument;
	
	AudioService$3(AudioService service, String argument) {
        this.service = service;
        this.argument = argument;
    }
	
	@Override
    public final void run() {
        service.processCommand(argument);
    }
}
