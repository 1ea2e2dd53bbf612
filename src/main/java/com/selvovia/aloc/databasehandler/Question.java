/*
 * Holds one answered question as a fixed set of strings: the text, section, four options, the two
 * stored answers and the subject. It also carries an id, which the constructor leaves at 0 and
 * dbQuestionReview.getQuestion sets to the question's position.
 */
package com.selvovia.aloc.databasehandler;

/**
 * One answered question of a solo quest, as kept for the review.
 */
public class Question {
    /**
     * Package-private so dbQuestionReview, in the same package, can set it after construction;
     * getQuestion stores the requested position here, not the table's id column.
     */
    int id;
    private String question, section, optionA, optionB, optionC, optionD, ourAns, yourAns, subject;

    public Question(String question, String section, String optionA, String optionB, String optionC,
                    String optionD, String ourAns, String yourAns, String subject) {
        this.question = question;
        this.section = section;
        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.ourAns = ourAns;
        this.yourAns = yourAns;
        this.subject = subject;
    }

    /**
     * The question's number in the quest, from 1.
     */
    public int getID() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getSection() {
        return section;
    }

    public String getOptionA() {
        return optionA;
    }

    public String getOptionB() {
        return optionB;
    }

    public String getOptionC() {
        return optionC;
    }

    public String getOptionD() {
        return optionD;
    }

    public String getOurAns() {
        return ourAns;
    }

    public String getYourAns() {
        return yourAns;
    }

    public String getSubject() {
        return subject;
    }
}
