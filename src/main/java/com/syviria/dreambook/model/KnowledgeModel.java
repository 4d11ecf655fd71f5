/*
 * Progress figures for one book: right and done counts against the book's total, with compute()
 * turning them into completion and accuracy ratios stored as floats.
 */
package com.syviria.dreambook.model;

public class KnowledgeModel {
    private int rightNum;
    private int alreadyNum;

    private String bookName;

    private String bookGUid;

    private int bookTotalNum;

    private float accuracy;

    private float finish_degree;
    private float finish_accuracy;
    private float finish_rate;

    /**
     * Must run after the counts are set, since the getters return whatever was last stored. With
     * alreadyNum 3, rightNum 2 and total 4, finish_degree is 3/4 = 0.75 and finish_accuracy is 2/4
     * = 0.5.
     */
    public void compute()
    {
        // A zero total sets both ratios to 0 instead of dividing by zero, which in float math
        // would give NaN or Infinity.
        if (this.getBookTotalNum() == 0) {
            this.finish_degree = 0f;
            this.finish_accuracy = 0f;
            return;
        }
        // Multiplying by 1.0f forces float division; int division would give 0 for 3/4.
        this.finish_degree =  this.getAlreadyNum() * 1.0f  / (this.getBookTotalNum() * 1.0f);//完成度
        this.finish_accuracy = this.getRightNum() * 1.0f / (this.getBookTotalNum() * 1.0f);//正确率
    }
    public float getAccuracy() {
        return accuracy;
    }
    public int getAlreadyNum() {
        return alreadyNum;
    }
    public String getBookGUid() {
        return bookGUid;
    }
    public String getBookName() {
        return bookName;
    }
    public int getBookTotalNum() {
        return bookTotalNum;
    }
    public float getFinish_accuracy() {
        return finish_accuracy;
    }
    public float getFinish_degree() {
        return finish_degree;
    }
    public float getFinish_rate() {
        return finish_rate;
    }
    public int getRightNum() {
        return rightNum;
    }
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
    public void setAlreadyNum(int alreadyNum) {
        this.alreadyNum = alreadyNum;
    }
    public void setBookGUid(String bookGUid) {
        this.bookGUid = bookGUid;
    }
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
    public void setBookTotalNum(int bookTotalNum) {
        this.bookTotalNum = bookTotalNum;
    }
    public void setFinish_accuracy(float finish_accuracy) {
        this.finish_accuracy = finish_accuracy;
    }
    public void setFinish_degree(float finish_degree) {
        this.finish_degree = finish_degree;
    }
    public void setFinish_rate(float finish_rate) {
        this.finish_rate = finish_rate;
    }
    public void setRightNum(int rightNum) {
        this.rightNum = rightNum;
    }
}
