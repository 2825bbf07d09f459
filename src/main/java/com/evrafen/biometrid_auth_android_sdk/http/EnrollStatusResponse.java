package com.evrafen.biometrid_auth_android_sdk.http;

import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Language;

import java.util.ArrayList;

/**
 * Holds the enroll status per engine. Voice entries are also keyed by language, and Face entries
 * are not.
 */
public class EnrollStatusResponse {
    private Dictionary mEnrollStatus = new Dictionary();

    /**
     * The internal method (package-private) to add an enroll status entry.
     * @param engine The engine Face or Voice.
     * @param enroll The bool that represents enroll status.
     * @param language The language of the entry.
     */
    void addInstance(Engine engine, boolean enroll, Language language){
        mEnrollStatus.add(engine, enroll, language);
    }

    /**
     * The method used to fetch the enroll status for Voice Engine.
     * @param language Language enum represents the language you want to check.
     * @return returns the enroll status
     */
    public boolean getVoiceEngineEnrollStatus(Language language){
        return mEnrollStatus.getVoiceEngineStatus(language);
    }

    /**
     * The method used to fetch the enroll status for Face Engine.
     * @return returns the enroll status
     */
    public boolean getFaceEngineEnrollStatus(){
        return mEnrollStatus.getFaceEngineStatus();
    }


    /**
     * These are three parallel lists, where one index in all three describes one entry, so add
     * must append to every list.
     */
    private class Dictionary {
        ArrayList<Engine> engines = new ArrayList<>();
        ArrayList<Boolean> status = new ArrayList<>();
        ArrayList<Language> languages = new ArrayList<>();

        private void add(Engine engine, Boolean enroll, Language lang){
            engines.add(engine);
            status.add(enroll);
            languages.add(lang);
        }

        private boolean getFaceEngineStatus(){
            int pos = getIndexFromEngine();
            // 100 is the not-found marker, so a missing entry reads as not enrolled.
            if(pos!= 100)
                return status.get(pos);
            else
                return false;
        }

        private boolean getVoiceEngineStatus(Language language){
            int pos = getIndexFromEngine(language);
            if(pos!= 100)
                return status.get(pos);
            else
                return false;
        }

        // returns 100 when no entry is found
        private int getIndexFromEngine(){
            // The first Face entry wins, and any later Face entries are never read.
            for(int i = 0; i<engines.size(); i++){
                if(Engine.Face == engines.get(i)){
                    return i;
                }
            }

            return 100;
        }

        /**
         * This matches only Voice entries whose language is the same enum constant. The first
         * match wins.
         */
        private int getIndexFromEngine(Language language){
            for(int i = 0; i<engines.size(); i++){
                if(Engine.Voice == engines.get(i)){
                    if(language == languages.get(i)){
                        return i;
                    }
                }

            }

            return 100;
        }

    }
}
