/*
 * Entry point that initialises the update checker and then hands the arguments to the client's own
 * main.
 */
package com.galvovex.cloudplatform.client.update;

public class Main {
    
    public static void main(String[] args) {
        ClientAppUpdateChecker.getInstance().init();
        com.galvovex.cloudplatform.client.Main.main(args);
    }
}
