/*
 * Process-wide singleton, created on the first getInstance call, that holds players keyed by Parse
 * id. It is filled in bulk from Parse objects and sits alongside a referral list that callers set
 * and read as a whole.
 */
package com.nortedor.util;

import com.nortedor.model.Player;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;

public class PlayerCache
{
    private static PlayerCache sInstance;

    private HashMap<String, Player> mPlayers = new HashMap<>();
    private List<Player> mReferrals;

    public static PlayerCache getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new PlayerCache();
        }

        return sInstance;
    }

    public void addPlayers(List<ParseObject> parseObjects)
    {
        if (parseObjects != null)
        {
            for (ParseObject parseObject : parseObjects)
            {
                Player player = Player.fromParseObject(parseObject, null, false, false);
                // Keyed by Parse id, so a duplicate id replaces the earlier entry and the later
                // object wins; a null list is ignored.
                mPlayers.put(player.getParseId(), player);
            }
        }
    }

    public Player getPlayer(String playerId)
    {
        return mPlayers.get(playerId);
    }

    public boolean contains(String playerId)
    {
        // True only when a lookup returns a stored, non-null player.
        return getPlayer(playerId) != null;
    }

    //======================================================================================
    // Referrals

    public void setReferrals(List<Player> referrals)
    {
        // The list reference is kept as given; a null reference is stored as-is.
        mReferrals = referrals;
    }

    public List<Player> getReferrals()
    {
        return mReferrals;
    }

    public boolean hasReferrals()
    {
        return !CommonUtil.isEmpty(mReferrals);
    }
}
