/*
 * One trivia statement in a given language, with extra info and an integer correctness value. The
 * private constructor leaves creation to reflection-based mapping.
 */
package com.zennono.light.model;

public class Trivia {

    public int id;
    public String language;
    public String statement;
    public String additionalInfo;
    public int isCorrect = 0;

    private Trivia() { }


    public String getAdditionalInfo() {
        return additionalInfo;
    }


    public String getLanguage() {
        return language;
    }


    public String getStatement() {
        return statement;
    }


    public int getIsCorrect() {
        return isCorrect;
    }

}
