/*
 * Contract for featured items: Parse id, media names, live and beta-only flags, and genre titles
 * and ids.
 */
package com.nortedor.model;

public interface Featured {

    String getParseId();

    String getImageName();

    String getVideoName();

    boolean hasVideo();

    boolean isLive();

    String[] getGenres();

    String[] getGenreIds();

    String getGenreId(String title);

    boolean isBetaOnly();
}
