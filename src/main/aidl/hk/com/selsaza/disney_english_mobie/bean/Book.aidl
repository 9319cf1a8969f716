package hk.com.selsaza.disney_english_mobie.bean;

parcelable Book;
