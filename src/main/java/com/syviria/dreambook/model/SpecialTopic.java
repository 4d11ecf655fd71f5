/*
 * Holds one special topic's name, description, image and recommend ID in plain mutable fields,
 * read and written through getters and setters with no checks.
 */
package com.syviria.dreambook.model;

public class SpecialTopic {
        private int recommendId;
        private String specialTopicName;	
        private String specialTopicDescription;
        private String specialTopicImage;	
        /**
         * Leaves every field at its Java default: null strings and a recommendId of 0.
         */
        public SpecialTopic(){
        	
        }
        /**
         * Sets only the name and the image. The description stays null and recommendId stays 0
         * until their setters are called.
         */
        public SpecialTopic(String specialTopicName,String specialTopicImage){
        	this.specialTopicName=specialTopicName;
        	this.specialTopicImage=specialTopicImage;
        }
        public int getRecommendId() {
			return recommendId;
		}
		public String getSpecialTopicDescription() {
			return specialTopicDescription;
		}
		public String getSpecialTopicImage() {
			return specialTopicImage;
		}
		public String getSpecialTopicName() {
			return specialTopicName;
		}
		public void setRecommendId(int recommendId) {
			this.recommendId = recommendId;
		}
		public void setSpecialTopicDescription(String specialTopicDescription) {
			this.specialTopicDescription = specialTopicDescription;
		}
		public void setSpecialTopicImage(String specialTopicImage) {
			this.specialTopicImage = specialTopicImage;
		}
		public void setSpecialTopicName(String specialTopicName) {
			this.specialTopicName = specialTopicName;
		}
}
