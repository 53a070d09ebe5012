/*
 * Holds the filters of a chat spec of type 1 and turns them into JSON. newSpec creates an empty
 * spec, lets a RandomChatSpecFactory fill it through the add methods, and stores the factory's
 * result as the valid flag. Each category keeps its entries in a list that is created on first
 * use. Each add call records in isDefaultMap whether that category is at its default. The ToJson
 * methods read the lists back: age and gender give their first entry, region and language merge
 * their entries, and interests become an array of display strings.
 */
package com.zalleria.alo.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalleria.alo.model.ParamSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RandomChatSpec extends ChatSpec
{
    /**
     * Holds one flag per category, keyed age, gender, region, language or interest. A later add
     * overwrites the flag from an earlier one, so the last call decides.
     */
    HashMap<String, Boolean> isDefaultMap = new HashMap<>();

    boolean              mValid;
    JsonElement mAge;
    List<ParamSet> mAges;

    JsonElement mGender;
    List<ParamSet> mGenders;

    JsonElement mRegion;
    List<ParamSet> mRegions;

    JsonElement mLanguage;
    List<ParamSet> mLanguages;

    JsonElement mInterest;
    List<ParamSet> mInterests;

    boolean    mPhoto;
    /**
     * The constructor is private, so specs are only made through newSpec.
     */
    private RandomChatSpec()
    {


    }

    public static RandomChatSpec newSpec(RandomChatSpecFactory factory)
    {
        RandomChatSpec spec = new RandomChatSpec();
        // buildSpec fills the spec before newSpec returns, so the stored validity is whatever the
        // factory reports after filling it.
        spec.setValid(factory.buildSpec(spec));
        return spec;
    }

    public void setValid(boolean valid)
    {
        mValid = valid;
    }

    public boolean isValid()
    {
        return mValid;
    }

    @Override
    public int getType()
    {
        // Fixed type id for this spec.
        return 1;
    }

    public void setPhotoValue(boolean photoValue)
    {
        mPhoto = photoValue;
    }

    public boolean getPhotoValue()
    {
        return mPhoto;
    }

    public List<ParamSet> getAges()
    {
        // Created on first access, so the add methods and the readers never see null.
        if(mAges == null)
        {
            mAges = new ArrayList<>();
        }

        return mAges;
    }

    public void addAge(String display, JsonElement object, boolean isDefault)
    {
        // Entries keep insertion order, and duplicates are not filtered out.
        getAges().add(
                new ParamSet(display, object));
        isDefaultMap.put("age", isDefault);
    }

    public JsonElement getAgeToJson()
    {
        List<ParamSet> set = getAges();
        if(set.size() == 0)
        {
            return new JsonObject();
        }
        else
        {
            // Returns the first entry's item at once, so later age entries are never read.
            for (ParamSet paramSet : set)
            {
                return paramSet.item;
            }

            return new JsonObject();
        }
    }

    public List<ParamSet> getGenders()
    {
        if(mGenders == null)
        {
            mGenders = new ArrayList<>();
        }

        return mGenders;
    }

    public void addGender(String display, JsonElement object, boolean isDefault)
    {
        getGenders().add(
                new ParamSet(display, object));

        isDefaultMap.put("gender", isDefault);
    }

    public JsonElement getGenderToJson()
    {
        List<ParamSet> set = getGenders();
        if(set.size() == 0)
        {
            return new JsonObject();
        }
        else
        {
            for (ParamSet paramSet : set)
            {
                // Only the first gender entry is used; an empty list gives an empty JsonObject.
                return paramSet.item;
            }

            return new JsonObject();
        }
    }

    public List<ParamSet> getRegions()
    {
        if(mRegions == null)
        {
            mRegions = new ArrayList<>();
        }

        return mRegions;
    }

    public void addRegion(String display, JsonElement object, boolean isDefault)
    {
        getRegions().add(
                new ParamSet(display, object));

        isDefaultMap.put("region", isDefault);
    }

    public JsonElement getRegionToJson()
    {
        List<ParamSet> set = getRegions();
        // An empty list gives an empty JsonObject.
        if(set.size() == 0)
        {
            return new JsonObject();
        }
        else if(set.size() > 0)
        {
            JsonArray ret = new JsonArray();
            for(ParamSet paramSet : set)
            {
                // Each item must be a JsonObject with a string type, or getAsJsonObject or
                // getAsString throws.
                JsonObject object = paramSet.item.getAsJsonObject();
                String type = object.get("type").getAsString();
                // A global or local entry wins outright: it is returned as is, and any values
                // merged from earlier entries are dropped.
                if(type.equals("global") || type.equals("local") )
                {
                    return object;
                }
                JsonArray value = object.getAsJsonArray("value");
                // Entries of any other type add their value strings. For example,
                // {type:include,value:[a]} then {type:include,value:[b,c]} give
                // {type:include,value:[a,b,c]}.
                for (JsonElement element : value)
                {
                    ret.add(element.getAsString());
                }
            }


            final JsonObject ont = new JsonObject();
            ont.addProperty("type", "include");
            ont.add("value",ret);

            return ont;
        }
        else
        {
            return new JsonObject();
        }
    }

    public List<ParamSet> getLanguages()
    {
        if(mLanguages == null)
        {
            mLanguages = new ArrayList<>();
        }

        return mLanguages;
    }

    public void addLanguage(String display, JsonElement object, boolean isDefault )
    {
        getLanguages().add(
                new ParamSet(display, object));

        isDefaultMap.put("language", isDefault);
    }


    public JsonElement getLanguageToJson()
    {
        List<ParamSet> set = getLanguages();
        if(set.size() == 0)
        {
            return new JsonObject();
        }
        else if(set.size() > 0)
        {
            JsonArray ret = new JsonArray();
            for(ParamSet paramSet : set)
            {
                JsonObject object = paramSet.item.getAsJsonObject();
                String type = object.get("type").getAsString();
                // Only global short-circuits here; a local entry is merged like the others and
                // needs a value array.
                if(type.equals("global"))
                {
                    return object;
                }
                else
                {
                    JsonArray value = object.getAsJsonArray("value");
                    for (JsonElement element : value)
                    {
                     ret.add(element.getAsString());
                    }
                }
            }

            final JsonObject ont = new JsonObject();
            ont.addProperty("type", "include");
            ont.add("value",ret);

            return ont;
        }
        else
        {
            return new JsonObject();
        }

    }

    public List<ParamSet> getInterests()
    {
        if(mInterests == null)
        {
            mInterests = new ArrayList<>();
        }

        return mInterests;
    }

    public void addInterest(String display)
    {
        // Interests carry no JSON item, only the display text, and they do not touch isDefaultMap;
        // interestState sets that flag.
        getInterests().add(
                new ParamSet(display, null));
    }
    public JsonElement getInterestToJson()
    {
        List<ParamSet> set = getInterests();
        if(set.size() == 0)
        {
            return new JsonArray();
        }
        else
        {
            JsonArray ret = new JsonArray();
            for (ParamSet paramSet : set)
            {
                // For example, interests added as music then film give [music, film].
                ret.add(paramSet.display);
            }

            return ret;
        }
    }

    public void interestState(boolean isDefault)
    {
        isDefaultMap.put("interest", isDefault);
    }

    public boolean isGenderDefaultSet()
    {
        // A gender that was never added counts as default.
        if(!isDefaultMap.containsKey("gender"))
            return true;
        return isDefaultMap.get("gender");
    }

    public boolean isDefaultSet()
    {
        boolean defaultSet = true;
        Iterator<String> iter = isDefaultMap.keySet().iterator();
        while (iter.hasNext())
        {
            String key = iter.next();
            boolean value = isDefaultMap.get(key);
            // Map order does not matter here: one false flag makes the result false, and an empty
            // map gives true. For example, age true and gender false return false.
            if(value == false)
            {
                defaultSet = false;
                break;
            }
        }

        return defaultSet;
    }
}
